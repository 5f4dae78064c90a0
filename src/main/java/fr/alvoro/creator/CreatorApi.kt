package fr.alvoro.creator

import org.json.JSONObject

/** SKELETON (contract only; the creator issue writes the bodies). */
class CreatorApi(baseUrl: String, token: String) {
    suspend fun tablets(): List<BoxTablet> = TODO()
    suspend fun escalations(): List<BoxEscalation> = TODO()
    suspend fun plan(): JSONObject = TODO()
    suspend fun publish(change: JSONObject): Unit = TODO()
}

data class BoxTablet(val id: String, val label: String, val present: Boolean)

data class BoxEscalation(
    val id: String,
    val tabletId: String,
    val tabletLabel: String,
    val taskTitle: String,
    val at: Long,
    val outcome: String,
)
