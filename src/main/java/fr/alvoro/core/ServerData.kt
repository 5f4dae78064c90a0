/*
 * What the HAA server returns, each type read from its JSON form with the field names that
 * ApiClient documents.
 */
package fr.alvoro.core

import org.json.JSONObject

data class HouseholdInfo(val id: String, val name: String) {
    internal constructor(json: JSONObject) : this(json.getString("id"), json.getString("name"))
}

data class AidantInfo(val id: String, val displayName: String) {
    internal constructor(json: JSONObject) : this(json.getString("id"), json.getString("displayName"))
}

/** Une tablette du foyer. */
data class TabletInfo(val id: String, val label: String) {
    internal constructor(json: JSONObject) : this(json.getString("id"), json.getString("label"))
}

/** Le boîtier du foyer : "online", "offline", "quarantine" (réinitialisé, à accepter) ou "none". */
data class BoxStatus(val id: String?, val state: String, val lastSeen: Long?) {
    internal constructor(json: JSONObject) :
        this(json.text("id"), json.getString("state"), json.optLong("lastSeen").takeIf { it > 0 })
}

/** Panne du boîtier en cours, depuis [since] (ms). */
data class BoxOutage(val id: String, val since: Long) {
    internal constructor(json: JSONObject) : this(json.getString("id"), json.getLong("since"))
}

/** Alerte envoyée par une tablette et pas encore écartée. */
data class PendingAlert(
    val id: String,
    val kind: String,
    val label: String,
    val detail: String?,
    val room: String?,
    val at: Long,
) {
    internal constructor(json: JSONObject) : this(
        json.getString("id"), json.getString("kind"), json.getString("label"),
        json.text("detail"), json.text("room"), json.getLong("at"),
    )
}

data class AlertsOverview(val alerts: List<PendingAlert>, val boxOutage: BoxOutage?)

/** Les aidants présents dans la salle d'attente. */
data class WaitingRoomView(val waiting: List<AidantInfo>)

/** Appel lancé vers un aidant : sa salle, le jeton pour y entrer et l'identifiant de l'appel. */
data class StartedCall(val room: String, val token: String, val callId: String?)

/** Demande d'intervention d'un installateur : "requested", "granted", "refused" ou "ended". */
data class MaintenanceSession(
    val id: String,
    val installerId: String,
    val installer: String,
    val reason: String,
    val status: String,
) {
    internal constructor(json: JSONObject) : this(
        json.getString("id"), json.getString("installerId"), json.getString("installer"),
        json.optString("reason"), json.getString("status"),
    )
}

data class HouseholdMaintenance(val sessions: List<MaintenanceSession>, val blocked: List<AidantInfo>)

/** Demande de jumelage créée par une tablette ; [code] est celui que le téléphone saisit. */
data class PairingTicket(val requestId: String, val secret: String, val code: String) {
    /** Le code par groupes de trois chiffres, plus facile à recopier. */
    val codeDisplay: String get() = code.chunked(3).joinToString(" ")

    fun qrPayload(serverUrl: String): String = "haa://pair?server=$serverUrl&code=$code"
}

sealed interface PairingPoll {
    data object Pending : PairingPoll
    data class Approved(val tabletToken: String, val label: String) : PairingPoll
}

/** Texte à afficher après « Mot de passe oublié », selon la voie choisie par le serveur. */
object ForgotPasswordMessage {
    fun of(channel: String): String = when (channel) {
        "email" -> "Un e-mail pour choisir un nouveau mot de passe vient de t'être envoyé."
        "principal" -> "Ta demande est transmise au compte principal de la maison, " +
            "qui te donnera un nouveau mot de passe."
        else -> "Si ce compte existe, la demande a été enregistrée."
    }
}
