package fr.alvoro.creator

import android.content.Context
import org.json.JSONObject

/** SKELETON (contract only). */
object UnsentVault {
    fun keeper(context: Context, householdId: String?, aidantId: String?): UnsentKeeper = TODO()
    fun clearAidant(context: Context, aidantId: String): Unit = TODO()
    fun clearBox(context: Context, householdId: String): Unit = TODO()
}

class UnsentKeeper {
    fun keep(change: JSONObject): Unit = TODO()
    fun pending(): List<JSONObject> = TODO()
    suspend fun flush(api: CreatorApi): Unit = TODO()
}

suspend fun <T> withSlowNotice(onSlow: (Boolean) -> Unit, block: suspend () -> T): T = TODO()
