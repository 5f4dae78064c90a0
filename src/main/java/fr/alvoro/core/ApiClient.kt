/*
 * Client of the HAA server: one suspend method per call, each a JSON request through JsonHttp with
 * the bearer token of a caregiver or of a tablet. Every failure is an ApiException. The paths:
 *
 *   POST /auth/login {login, password}                  → session {token, refreshToken, account}
 *   POST /auth/activate {code, login, password, displayName, email} → session
 *   POST /auth/forgot {login}                           → {channel: "email" | "principal" | …}
 *   POST /auth/password {old, new}                      → {refreshToken?}
 *   POST /auth/logout {refreshToken}
 *   GET  /tablets                                       → [{id, label}]
 *   GET  /tablets/{id}/online                           → {online}
 *   POST /tablets {tabletId, label, householdId?}       → {token}   (registers or renames a tablet)
 *   GET  /installer/households                          → [{id, name}]
 *   GET  /box/local-url[?householdId=]                  → {url?}
 *   POST /pairing {tabletId, name}                      → {requestId, secret, code}
 *   GET  /pairing/{requestId}?secret=                   → {status, tabletToken?, label?}, 404 when expired
 *   POST /pairing/approve {code}                        → {tabletId, label}   (the principal's phone)
 *   GET  /alerts                                        → {alerts: [...], boxOutage?}
 *   POST /alerts {kind, label, detail?}                 (sent by a tablet)
 *   POST /alerts/{id}/dismiss
 *   GET  /aidants                                       → [{id, displayName}]
 *   GET  /household/box                                 → {id?, state, lastSeen?}
 *   POST /household/box/accept-reset {password}
 *   POST /household/box/release {password}
 *   GET  /household/password-requests                   → [{id, displayName}]
 *   GET  /household/maintenance                         → {sessions: [...], blocked: [...]}
 *   POST /household/maintenance/{id}/grant {suspendEscalation}
 *   POST /household/maintenance/{id}/refuse {block}
 *   POST /household/maintenance/{id}/end
 *   POST /household/installers/{id}/unblock
 *   GET  /maintenance/active                            → {maintenance?}
 *   POST /waiting-room/ping {inCall}                    → {interval}
 *   GET  /waiting-room                                  → {waiting: [{id, displayName}]}
 *   POST /waiting-room/leave
 *   POST /calls {aidantId}                              → {room, token, callId}
 *   GET  /calls/{id}                                    → {status: "ringing" | "answered" | "declined" | …}
 *   POST /calls/{id}/decline | /end | /cancel
 *   POST /livekit/token {room}                          → {token}
 *   POST /devices {token}                               (FCM token of this phone)
 *   GET  /health
 *   GET  /app/version, GET /app/apk                     (AppUpdater)
 *
 * The LiveKit server that the video calls use answers at [livekitUrl].
 */
package fr.alvoro.core

import java.net.URLEncoder
import org.json.JSONObject

class ApiClient(
    private val baseUrl: String,
    private val bearer: String? = null,
    timeoutMs: Long = 15_000L,
) {
    private val http = JsonHttp(baseUrl, bearer, timeoutMs / 1000)

    /** Adresse du serveur LiveKit des appels vidéo. */
    val livekitUrl: String get() = baseUrl.trimEnd('/') + "/livekit"

    private suspend fun get(path: String) = http.request("GET", path)

    private suspend fun post(path: String, body: JSONObject = JSONObject()) =
        http.request("POST", path, body)

    // ---- Comptes ----

    suspend fun login(login: String, password: String): UserSession = UserSession.fromLogin(
        post("/auth/login", JSONObject().put("login", login).put("password", password)).obj(),
        "server",
    )

    suspend fun activateInvitation(
        code: String,
        login: String,
        password: String,
        displayName: String,
        email: String,
    ): UserSession = UserSession.fromLogin(
        post(
            "/auth/activate",
            JSONObject().put("code", code).put("login", login).put("password", password)
                .put("displayName", displayName).put("email", email),
        ).obj(),
        "server",
    )

    suspend fun forgotPassword(login: String): String =
        post("/auth/forgot", JSONObject().put("login", login)).obj().optString("channel")

    /** Renvoie le nouveau jeton de renouvellement, s'il y en a un. */
    suspend fun changePassword(old: String, new: String): String? =
        post("/auth/password", JSONObject().put("old", old).put("new", new)).obj().text("refreshToken")

    suspend fun logout(refreshToken: String) {
        post("/auth/logout", JSONObject().put("refreshToken", refreshToken))
    }

    // ---- Tablettes ----

    suspend fun tablets(): List<TabletInfo> = get("/tablets").array().map(::TabletInfo)

    suspend fun isTabletOnline(tabletId: String): Boolean =
        get("/tablets/${seg(tabletId)}/online").obj().optBoolean("online")

    /** Enregistre (ou renomme) la tablette ; renvoie son jeton. */
    suspend fun registerTablet(tabletId: String, label: String, householdId: String? = null): String =
        post(
            "/tablets",
            JSONObject().put("tabletId", tabletId).put("label", label)
                .put("householdId", householdId ?: JSONObject.NULL),
        ).obj().getString("token")

    suspend fun installerHouseholds(): List<HouseholdInfo> =
        get("/installer/households").array().map(::HouseholdInfo)

    /** Adresse du boîtier sur le réseau de la maison, si le serveur la connaît. */
    suspend fun boxLocalUrl(householdId: String? = null): String? =
        get("/box/local-url" + (householdId?.let { "?householdId=${seg(it)}" } ?: "")).obj().text("url")

    suspend fun pairingStart(tabletId: String, name: String): PairingTicket {
        val json = post("/pairing", JSONObject().put("tabletId", tabletId).put("name", name)).obj()
        return PairingTicket(json.getString("requestId"), json.getString("secret"), json.getString("code"))
    }

    suspend fun pairingPoll(requestId: String, secret: String): PairingPoll {
        val json = get("/pairing/${seg(requestId)}?secret=${seg(secret)}").obj()
        return if (json.optString("status") == "approved") {
            PairingPoll.Approved(json.getString("tabletToken"), json.getString("label"))
        } else {
            PairingPoll.Pending
        }
    }

    /** Accepte le jumelage dont la tablette affiche [code] ; renvoie la tablette ajoutée. */
    suspend fun approvePairing(code: String): TabletInfo {
        val json = post("/pairing/approve", JSONObject().put("code", code)).obj()
        return TabletInfo(json.getString("tabletId"), json.getString("label"))
    }

    // ---- Alertes ----

    suspend fun alert(kind: String, label: String, detail: String? = null) {
        post("/alerts", JSONObject().put("kind", kind).put("label", label).put("detail", detail ?: JSONObject.NULL))
    }

    suspend fun alertsOverview(): AlertsOverview {
        val json = get("/alerts").obj()
        return AlertsOverview(
            json.getJSONArray("alerts").map(::PendingAlert),
            json.optJSONObject("boxOutage")?.let(::BoxOutage),
        )
    }

    suspend fun dismissAlert(alertId: String) {
        post("/alerts/${seg(alertId)}/dismiss")
    }

    // ---- Maison ----

    suspend fun aidants(): List<AidantInfo> = get("/aidants").array().map(::AidantInfo)

    suspend fun householdBox(): BoxStatus = BoxStatus(get("/household/box").obj())

    suspend fun acceptBoxReset(password: String) {
        post("/household/box/accept-reset", JSONObject().put("password", password))
    }

    suspend fun releaseBox(password: String) {
        post("/household/box/release", JSONObject().put("password", password))
    }

    suspend fun passwordRequests(): List<AidantInfo> =
        get("/household/password-requests").array().map(::AidantInfo)

    // ---- Maintenance ----

    suspend fun activeMaintenance(): MaintenanceSession? =
        get("/maintenance/active").obj().optJSONObject("maintenance")?.let(::MaintenanceSession)

    suspend fun householdMaintenance(): HouseholdMaintenance {
        val json = get("/household/maintenance").obj()
        return HouseholdMaintenance(
            json.getJSONArray("sessions").map(::MaintenanceSession),
            json.getJSONArray("blocked").map(::AidantInfo),
        )
    }

    suspend fun grantMaintenance(id: String, suspendEscalation: Boolean) {
        post("/household/maintenance/${seg(id)}/grant", JSONObject().put("suspendEscalation", suspendEscalation))
    }

    suspend fun refuseMaintenance(id: String, block: Boolean) {
        post("/household/maintenance/${seg(id)}/refuse", JSONObject().put("block", block))
    }

    suspend fun endMaintenance(id: String) {
        post("/household/maintenance/${seg(id)}/end")
    }

    suspend fun unblockInstaller(installerId: String) {
        post("/household/installers/${seg(installerId)}/unblock")
    }

    // ---- Salle d'attente ----

    /** Annonce la présence ; renvoie l'intervalle (s) souhaité avant le prochain signe. */
    suspend fun waitingRoomPing(inCall: Boolean): Int =
        post("/waiting-room/ping", JSONObject().put("inCall", inCall)).obj().optInt("interval")

    suspend fun waitingRoom(): WaitingRoomView =
        WaitingRoomView(get("/waiting-room").obj().getJSONArray("waiting").map(::AidantInfo))

    suspend fun waitingRoomLeave() {
        post("/waiting-room/leave")
    }

    // ---- Appels ----

    suspend fun startCall(aidantId: String): StartedCall {
        val json = post("/calls", JSONObject().put("aidantId", aidantId)).obj()
        return StartedCall(json.getString("room"), json.getString("token"), json.text("callId"))
    }

    suspend fun callStatus(callId: String): String? = get("/calls/${seg(callId)}").obj().text("status")

    suspend fun declineCall(callId: String) {
        post("/calls/${seg(callId)}/decline")
    }

    suspend fun endCall(callId: String) {
        post("/calls/${seg(callId)}/end")
    }

    suspend fun cancelCall(callId: String) {
        post("/calls/${seg(callId)}/cancel")
    }

    /** Jeton LiveKit pour entrer dans [room]. */
    suspend fun token(room: String): String =
        post("/livekit/token", JSONObject().put("room", room)).obj().getString("token")

    suspend fun registerDevice(fcmToken: String) {
        post("/devices", JSONObject().put("token", fcmToken))
    }

    private fun seg(value: String): String = URLEncoder.encode(value, "UTF-8")
}
