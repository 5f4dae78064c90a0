/*
 * STAND-IN for the HAA server, which can't be had here: a small HTTPS server with the paths that
 * fr.alvoro.core.ApiClient documents, plus the LiveKit rooms that the Room stand-in joins at
 * <url>/livekit. Its state (accounts, tablets, alerts, calls…, the app's update) is loaded from
 * stubs/data/seed.json and lives in memory; every answer is computed from it. It has no Firebase:
 * the push messages it would send are kept in an outbox that tests drain with pushes(), or
 * GET /_stub/pushes?account=.
 */
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/** An account of the seed or made by an invitation; [households] are an installer's. */
internal class Account(
    val id: String,
    var login: String,
    var password: String,
    val role: String,
    val displayName: String,
    val householdId: String?,
    val households: List<String>,
    val email: String?,
    var mustChangePassword: Boolean,
    val permissions: List<String>,
) {
    val caregiver: Boolean get() = role == "principal" || role == "aidant"

    /** The account as the app reads it (its own Account type writes the JSON). */
    fun toJson(): JSONObject =
        fr.alvoro.core.Account(id, role, displayName, householdId, mustChangePassword, permissions.toSet()).toJson()
}

class HaaServerStub private constructor(
    seed: JSONObject,
    private var http: HttpsServer,
    private val executor: ExecutorService,
) {
    private class Household(val id: String, val name: String, var boxId: String?, var boxState: String, var boxLastSeen: Long?) {
        var boxUrl: String? = null
        var outage: Outage? = null
        val blocked = linkedSetOf<String>()
    }

    private class Outage(val id: String, val since: Long)
    private class Session(val accountId: String, var refreshToken: String)
    private class Tablet(val id: String, var householdId: String, var label: String)
    private class Invitation(val code: String, val householdId: String, val role: String, val permissions: List<String>, var used: Boolean)
    private class Alert(val id: String, val householdId: String, val kind: String, val label: String, val detail: String?, val room: String?, val at: Long) {
        var dismissed = false
    }
    private class Maintenance(val id: String, val householdId: String, val installerId: String, val reason: String, var status: String) {
        var suspendEscalation = false
    }
    private class Pairing(val id: String, val secret: String, val code: String, val tabletId: String, val name: String, val expires: Long) {
        var tabletToken: String? = null
        var label: String? = null
    }
    private class CallRec(val id: String, val householdId: String, val callerId: String, val calleeId: String, var status: String) {
        val room get() = "call-$id"
    }
    private class Participant(val sid: String, val room: String, val identity: String, var lastPoll: Long) {
        var camera = false
        var microphone = false
        var front = true
        val inbox = mutableListOf<JSONObject>()
    }

    private val lock = Any()
    private val random = SecureRandom()
    private var counter = 0

    private val households = linkedMapOf<String, Household>()
    private val accounts = linkedMapOf<String, Account>()
    private val tablets = linkedMapOf<String, Tablet>()
    private val invitations = mutableMapOf<String, Invitation>()
    private val alerts = mutableListOf<Alert>()
    private val maintenance = mutableListOf<Maintenance>()
    private val pairings = mutableMapOf<String, Pairing>()
    private val calls = mutableMapOf<String, CallRec>()
    /** Accounts that asked their principal for a new password. */
    private val passwordRequests = linkedSetOf<String>()
    /** Caregiver id → time of its last waiting-room ping. */
    private val waiting = linkedMapOf<String, Long>()
    /** Account id, or "tablet:<id>" → FCM tokens. */
    private val devices = mutableMapOf<String, MutableSet<String>>()
    private val outbox = mutableMapOf<String, MutableList<Map<String, String>>>()
    private var app: JSONObject? = null
    private var apk: ByteArray? = null

    private val sessions = mutableMapOf<String, Session>()
    private val tabletTokens = mutableMapOf<String, String>()
    /** LiveKit token → (room, identity). */
    private val livekitTokens = mutableMapOf<String, Pair<String, String>>()
    /** LiveKit participants by sid. */
    private val participants = linkedMapOf<String, Participant>()

    /** The address the app is given, e.g. "https://localhost:8443". */
    val url: String = "https://localhost:${http.address.port}"

    private val router = routes()

    init {
        load(seed)
        http.createContext("/", router)
        http.start()
    }

    /** Switches the server off (it no longer answers on its port) or on again on that port, its state kept. */
    @Synchronized
    fun power(on: Boolean) {
        http.stop(0)
        if (on) http = HttpsServer.create(http.address, 0).apply {
            httpsConfigurator = http.httpsConfigurator
            executor = this@HaaServerStub.executor
            createContext("/", router)
            start()
        }
    }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    /** Records (or forgets, with null) the local address of [householdId]'s box. */
    fun setBoxUrl(householdId: String, url: String?) = synchronized(lock) {
        val h = households[householdId] ?: throw IllegalArgumentException("unknown household $householdId")
        h.boxUrl = url
        if (url != null) h.boxLastSeen = now()
    }

    /** Sets the state the server knows of [householdId]'s box ("online", "offline", "quarantine"…). */
    fun setBoxState(householdId: String, state: String) = synchronized(lock) {
        households[householdId]?.boxState = state
    }

    /** Drains the push messages that the server would have sent to [accountId]. */
    fun pushes(accountId: String): List<Map<String, String>> =
        synchronized(lock) { outbox.remove(accountId).orEmpty() }

    /** Removes every participant of a LiveKit [room]: their next poll gets 404. */
    fun dropRoom(room: String) = synchronized(lock) {
        participants.values.removeIf { it.room == room }
        Unit
    }

    /** The identities now in a LiveKit [room]. */
    fun participants(room: String): List<String> = synchronized(lock) {
        prune()
        participants.values.filter { it.room == room }.map { it.identity }
    }

    /** Offers [apk] as the app's update, version [versionCode] ([versionName]). */
    fun publishApp(versionCode: Long, versionName: String, apk: ByteArray) = synchronized(lock) {
        app = JSONObject().put("versionCode", versionCode).put("versionName", versionName)
        this.apk = apk
    }

    /** The account JSON of a caregiver of [householdId] whose login and password match, else null. */
    internal fun checkCaregiver(householdId: String, login: String, password: String): JSONObject? =
        synchronized(lock) {
            findLogin(login)?.takeIf { it.password == password && it.caregiver && it.householdId == householdId }?.toJson()
        }

    /** Whether [token] is the session of a caregiver of [householdId] (the box checks it in-process). */
    internal fun isCaregiverSession(householdId: String, token: String): Boolean =
        synchronized(lock) { sessions[token]?.let { accounts[it.accountId] }?.let { it.caregiver && it.householdId == householdId } == true }

    /** Whether [token] was issued to a tablet of [householdId]. */
    internal fun isTabletToken(householdId: String, token: String): Boolean =
        synchronized(lock) { tabletTokens[token]?.let(tablets::get)?.householdId == householdId }

    /** The tablets of [householdId]: id → label. */
    internal fun tabletLabels(householdId: String): Map<String, String> =
        synchronized(lock) { tablets.values.filter { it.householdId == householdId }.associate { it.id to it.label } }

    // ---- State ----

    private fun load(seed: JSONObject) {
        val now = now()
        seed.objects("households").forEach {
            val box = it.optJSONObject("box")
            households[it.getString("id")] = Household(
                it.getString("id"), it.getString("name"), box?.optString("id"),
                box?.optString("state") ?: "none", if (box != null) now else null,
            )
        }
        seed.objects("accounts").forEach {
            val id = it.getString("id")
            accounts[id] = Account(
                id, it.optString("login", id), it.getString("password"), it.getString("role"),
                it.optString("displayName", id), it.str("householdId"), it.strings("households"),
                it.str("email"), it.optBoolean("mustChangePassword"), it.strings("permissions"),
            )
        }
        seed.objects("tablets").forEach {
            tablets[it.getString("id")] = Tablet(it.getString("id"), it.getString("householdId"), it.getString("label"))
        }
        seed.objects("invitations").forEach {
            invitations[it.getString("code")] = Invitation(
                it.getString("code"), it.getString("householdId"), it.optString("role", "aidant"),
                it.strings("permissions"), it.optBoolean("used"),
            )
        }
        seed.objects("alerts").forEach {
            alerts += Alert(
                it.getString("id"), it.getString("householdId"), it.getString("kind"), it.getString("label"),
                it.str("detail"), it.str("room"), now - it.optLong("minutesAgo") * 60_000,
            )
        }
        seed.objects("maintenance").forEach {
            maintenance += Maintenance(
                it.getString("id"), it.getString("householdId"), it.getString("installerId"),
                it.optString("reason"), it.optString("status", "requested"),
            )
        }
        app = seed.optJSONObject("app")
    }

    private fun now() = System.currentTimeMillis()

    private fun secret(): String = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun newId(prefix: String) = "$prefix${++counter}"

    private fun findLogin(login: String) = accounts.values.firstOrNull { it.login.equals(login.trim(), ignoreCase = true) }

    private fun push(accountId: String, message: Map<String, String?>) {
        outbox.getOrPut(accountId) { mutableListOf() } += message.filterValues { it != null }.mapValues { it.value!! }
    }

    private fun caregiversOf(householdId: String) = accounts.values.filter { it.caregiver && it.householdId == householdId }

    private fun openSession(account: Account): JSONObject {
        val token = secret()
        val refresh = secret()
        sessions[token] = Session(account.id, refresh)
        return JSONObject().put("token", token).put("refreshToken", refresh).put("account", account.toJson())
    }

    private fun tabletToken(tablet: Tablet): String = secret().also { tabletTokens[it] = tablet.id }

    /**
     * Unlike LiveKit, whose access tokens are JWTs signed with the API secret that carry the room
     * and identity as grants, this gives a random hex string. Only this server's in-memory map can
     * resolve it, it never expires, and only /livekit/join reads it.
     */
    private fun livekitToken(room: String, identity: String): String = secret().also { livekitTokens[it] = room to identity }

    /** A label not used by another tablet of [householdId]: [name], else "[name] 2", "[name] 3"… */
    private fun freeLabel(householdId: String, name: String, tabletId: String): String {
        val base = name.trim().ifEmpty { "Tablette" }
        return generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base $it" }
            .first { !labelTaken(householdId, it, tabletId) }
    }

    private fun labelTaken(householdId: String, label: String, tabletId: String) = tablets.values.any {
        it.householdId == householdId && it.id != tabletId && it.label.trim().equals(label.trim(), ignoreCase = true)
    }

    /** Drops the LiveKit participants that have not polled for 5 s. */
    private fun prune() {
        // LiveKit tracks who is present through each participant's live signalling connection.
        // Here a participant counts as present only while it keeps calling /livekit/poll. Each
        // lookup first drops anyone whose last poll is more than 5 000 ms old.
        val limit = now() - 5_000
        participants.values.removeIf { it.lastPoll < limit }
    }

    // ---- Who calls ----

    private fun expired() = Fail(401, "Connexion expirée, reconnecte-toi.")

    private fun accountOrNull(call: Call): Account? = call.bearer?.let(sessions::get)?.let { accounts[it.accountId] }

    private fun tabletOrNull(call: Call): Tablet? = call.bearer?.let(tabletTokens::get)?.let(tablets::get)

    private fun account(call: Call): Account = accountOrNull(call)
        ?: throw if (tabletOrNull(call) != null) Fail(403, "Réservé aux comptes des aidants.") else expired()

    private fun tablet(call: Call): Tablet = tabletOrNull(call)
        ?: throw if (accountOrNull(call) != null) Fail(403, "Réservé aux tablettes.") else expired()

    private fun caregiver(call: Call): Account = account(call).also {
        if (!it.caregiver || it.householdId == null) throw Fail(403, "Réservé aux aidants de la maison.")
    }

    private fun principal(call: Call): Account = account(call).also {
        if (it.role != "principal" || it.householdId == null) throw Fail(403, "Réservé au compte principal de la maison.")
    }

    /** The caller's household: a tablet's own, or the account's. */
    private fun household(call: Call): Household {
        val id = tabletOrNull(call)?.householdId
            ?: account(call).householdId
            ?: throw Fail(403, "Ce compte n'est rattaché à aucune maison.")
        return households.getValue(id)
    }

    /** [requested], or the account's own household, if the account may act on it. */
    private fun reachable(account: Account, requested: String?): Household {
        val id = requested ?: account.householdId ?: throw Fail(403, "Choisis une maison.")
        if (id != account.householdId && !(account.role == "installer" && id in account.households)) {
            throw Fail(403, "Tu n'as pas accès à cette maison.")
        }
        return households[id] ?: throw Fail(404, "Maison inconnue.")
    }

    private fun maintenanceJson(m: Maintenance) = JSONObject()
        .put("id", m.id)
        .put("installerId", m.installerId)
        .put("installer", accounts[m.installerId]?.displayName ?: m.installerId)
        .put("reason", m.reason)
        .put("status", m.status)
        .put("suspendEscalation", m.suspendEscalation)

    private fun householdMaintenance(call: Call): Maintenance {
        val h = principal(call).householdId
        return maintenance.firstOrNull { it.id == call.param("id") && it.householdId == h }
            ?: throw Fail(404, "Demande d'intervention inconnue.")
    }

    /** The call of the path, if the caller (account or tablet) is one of its two ends. */
    private fun callOf(call: Call): CallRec {
        val me = tabletOrNull(call)?.id ?: account(call).id
        val rec = calls[call.param("id")] ?: throw Fail(404, "Appel inconnu.")
        if (me != rec.callerId && me != rec.calleeId) throw Fail(403, "Tu ne participes pas à cet appel.")
        return rec
    }

    private fun checkPassword(account: Account, call: Call) {
        if (call.body.optString("password") != account.password) throw Fail(403, "Mot de passe incorrect.")
    }

    private fun boxJson(h: Household) = JSONObject()
        .put("id", h.boxId ?: JSONObject.NULL)
        .put("state", h.boxState)
        .put("lastSeen", h.boxLastSeen ?: JSONObject.NULL)

    private fun participant(sid: String?): Participant {
        prune()
        return participants[sid] ?: throw Fail(404, "Participant inconnu.")
    }

    // ---- Routes ----

    private fun routes() = Router(lock).apply {
        // Comptes
        post("/auth/login") { call ->
            val a = findLogin(call.body.optString("login"))
            if (a == null || a.password != call.body.optString("password")) {
                throw Fail(401, "Identifiant ou mot de passe incorrect.")
            }
            openSession(a)
        }
        post("/auth/activate") { call ->
            val invitation = invitations[call.text("code")?.trim()]?.takeIf { !it.used }
                ?: throw Fail(404, "Code d'invitation inconnu ou déjà utilisé.")
            val login = call.text("login")?.trim()
            val password = call.body.optString("password")
            if (login == null || password.isEmpty()) throw Fail(400, "Identifiant et mot de passe requis.")
            if (findLogin(login) != null) throw Fail(409, "Cet identifiant est déjà pris.")
            val id = generateSequence(login.lowercase()) { "${login.lowercase()}-${++counter}" }.first { it !in accounts }
            val account = Account(
                id, login, password, invitation.role, call.text("displayName") ?: login, invitation.householdId,
                emptyList(), call.text("email"), false, invitation.permissions,
            )
            accounts[id] = account
            invitation.used = true
            openSession(account)
        }
        post("/auth/forgot") { call ->
            val a = findLogin(call.body.optString("login"))
            val channel = when {
                a?.email != null -> "email"
                a?.householdId != null -> "principal".also { passwordRequests += a.id }
                else -> "unknown"
            }
            JSONObject().put("channel", channel)
        }
        post("/auth/password") { call ->
            val a = account(call)
            if (call.body.optString("old") != a.password) throw Fail(403, "Mot de passe actuel incorrect.")
            val new = call.body.optString("new")
            if (new.isBlank()) throw Fail(400, "Le nouveau mot de passe est requis.")
            a.password = new
            a.mustChangePassword = false
            passwordRequests -= a.id
            val refresh = secret()
            sessions.getValue(call.bearer!!).refreshToken = refresh
            JSONObject().put("refreshToken", refresh)
        }
        post("/auth/logout") { call ->
            val refresh = call.body.optString("refreshToken")
            sessions.values.removeIf { it.refreshToken == refresh }
            null
        }

        // Tablettes
        get("/tablets") { call ->
            val h = household(call)
            jsonArray(tablets.values.filter { it.householdId == h.id }) { JSONObject().put("id", it.id).put("label", it.label) }
        }
        get("/tablets/{id}/online") { call ->
            val t = tablets[call.param("id")]?.takeIf { it.householdId == household(call).id }
                ?: throw Fail(404, "Tablette inconnue.")
            prune()
            JSONObject().put("online", participants.values.any { it.room == t.id && it.identity == "tablet" })
        }
        post("/tablets") { call ->
            val a = account(call)
            val requested = call.text("householdId")
            val h = when {
                a.role == "installer" -> households[requested]?.takeIf { it.id in a.households }
                    ?: throw Fail(403, "Choisis une des maisons dont tu t'occupes.")
                "settings" in a.permissions && a.householdId != null -> reachable(a, requested)
                else -> throw Fail(403, "Ton compte ne permet pas de gérer les tablettes.")
            }
            val id = call.text("tabletId") ?: throw Fail(400, "Identifiant de tablette manquant.")
            val label = call.text("label")?.trim() ?: throw Fail(400, "Donne un nom à la tablette.")
            if (labelTaken(h.id, label, id)) throw Fail(409, "Ce nom est déjà utilisé par une autre tablette de la maison.")
            val t = tablets.getOrPut(id) { Tablet(id, h.id, label) }
            t.householdId = h.id
            t.label = label
            JSONObject().put("token", tabletToken(t))
        }
        get("/installer/households") { call ->
            val a = account(call)
            if (a.role != "installer") throw Fail(403, "Réservé aux installateurs.")
            jsonArray(a.households.mapNotNull(households::get)) { JSONObject().put("id", it.id).put("name", it.name) }
        }
        get("/box/local-url") { call ->
            val h = if (tabletOrNull(call) != null) household(call) else reachable(account(call), call.query["householdId"])
            JSONObject().put("url", h.boxUrl ?: JSONObject.NULL)
        }

        // Jumelage
        post("/pairing") { call ->
            val tabletId = call.text("tabletId") ?: throw Fail(400, "Identifiant de tablette manquant.")
            pairings.values.removeIf { it.expires < now() }
            val code = generateSequence { (0 until 6).joinToString("") { random.nextInt(10).toString() } }
                .first { c -> pairings.values.none { it.code == c } }
            val p = Pairing(secret(), secret(), code, tabletId, call.text("name") ?: "Tablette", now() + 10 * 60_000)
            pairings[p.id] = p
            JSONObject().put("requestId", p.id).put("secret", p.secret).put("code", p.code)
        }
        post("/pairing/approve") { call ->
            val a = caregiver(call)
            if ("settings" !in a.permissions) throw Fail(403, "Ton compte ne permet pas d'ajouter une tablette.")
            val code = call.body.optString("code").filter(Char::isDigit)
            val p = pairings.values.firstOrNull { it.code == code && it.tabletToken == null && it.expires >= now() }
                ?: throw Fail(404, "Code inconnu ou expiré.")
            val label = freeLabel(a.householdId!!, p.name, p.tabletId)
            val t = tablets.getOrPut(p.tabletId) { Tablet(p.tabletId, a.householdId, label) }
            t.householdId = a.householdId
            t.label = label
            p.label = label
            p.tabletToken = tabletToken(t)
            JSONObject().put("tabletId", t.id).put("label", label)
        }
        get("/pairing/{id}") { call ->
            val p = pairings[call.param("id")]?.takeIf { it.secret == call.query["secret"] && it.expires >= now() }
                ?: throw Fail(404, "Demande expirée.")
            if (p.tabletToken == null) {
                JSONObject().put("status", "pending")
            } else {
                JSONObject().put("status", "approved").put("tabletToken", p.tabletToken).put("label", p.label)
            }
        }

        // Alertes
        get("/alerts") { call ->
            val h = household(call)
            JSONObject()
                .put("alerts", jsonArray(alerts.filter { it.householdId == h.id && !it.dismissed }) {
                    JSONObject().put("id", it.id).put("kind", it.kind).put("label", it.label)
                        .put("detail", it.detail ?: JSONObject.NULL).put("room", it.room ?: JSONObject.NULL).put("at", it.at)
                })
                .put("boxOutage", h.outage?.let { JSONObject().put("id", it.id).put("since", it.since) } ?: JSONObject.NULL)
        }
        post("/alerts") { call ->
            val t = tablet(call)
            val h = households.getValue(t.householdId)
            val kind = call.text("kind") ?: throw Fail(400, "Type d'alerte manquant.")
            val label = call.text("label") ?: throw Fail(400, "Libellé d'alerte manquant.")
            val alert = Alert(newId("alert-"), h.id, kind, label, call.text("detail"), t.id, now())
            alerts += alert
            val outageId = when (kind) {
                "box_down" -> (h.outage ?: Outage(newId("outage-"), alert.at).also { h.outage = it }).id
                "box_back" -> h.outage?.id.also { h.outage = null }
                else -> null
            }
            caregiversOf(h.id).forEach {
                push(it.id, mapOf(
                    "type" to "alert", "kind" to kind, "label" to label, "detail" to alert.detail,
                    "room" to t.id, "outageId" to outageId,
                ))
            }
            JSONObject().put("id", alert.id)
        }
        post("/alerts/{id}/dismiss") { call ->
            val h = household(call)
            val alert = alerts.firstOrNull { it.id == call.param("id") && it.householdId == h.id }
                ?: throw Fail(404, "Alerte inconnue.")
            alert.dismissed = true
            null
        }

        // Maison
        get("/aidants") { call ->
            jsonArray(caregiversOf(household(call).id)) { JSONObject().put("id", it.id).put("displayName", it.displayName) }
        }
        get("/household/box") { call -> boxJson(household(call)) }
        post("/household/box/accept-reset") { call ->
            val a = principal(call)
            checkPassword(a, call)
            val h = households.getValue(a.householdId!!)
            if (h.boxState != "quarantine") throw Fail(409, "Aucune réinitialisation à accepter.")
            h.boxState = "online"
            boxJson(h)
        }
        post("/household/box/release") { call ->
            val a = principal(call)
            checkPassword(a, call)
            val h = households.getValue(a.householdId!!)
            h.boxState = "none"
            h.boxId = null
            h.boxUrl = null
            h.boxLastSeen = null
            boxJson(h)
        }
        get("/household/password-requests") { call ->
            val h = principal(call).householdId
            jsonArray(passwordRequests.mapNotNull(accounts::get).filter { it.householdId == h }) {
                JSONObject().put("id", it.id).put("displayName", it.displayName)
            }
        }

        // Maintenance
        get("/household/maintenance") { call ->
            val h = households.getValue(principal(call).householdId!!)
            JSONObject()
                .put("sessions", jsonArray(maintenance.filter { it.householdId == h.id }, ::maintenanceJson))
                .put("blocked", jsonArray(h.blocked) {
                    JSONObject().put("id", it).put("displayName", accounts[it]?.displayName ?: it)
                })
        }
        post("/household/maintenance/{id}/grant") { call ->
            val m = householdMaintenance(call)
            if (m.status != "requested") throw Fail(409, "Cette demande n'est plus en attente.")
            m.status = "granted"
            m.suspendEscalation = call.body.optBoolean("suspendEscalation")
            maintenanceJson(m)
        }
        post("/household/maintenance/{id}/refuse") { call ->
            val m = householdMaintenance(call)
            if (m.status != "requested") throw Fail(409, "Cette demande n'est plus en attente.")
            m.status = "refused"
            if (call.body.optBoolean("block")) households.getValue(m.householdId).blocked += m.installerId
            maintenanceJson(m)
        }
        post("/household/maintenance/{id}/end") { call ->
            val m = householdMaintenance(call)
            if (m.status != "granted") throw Fail(409, "Aucune intervention en cours.")
            m.status = "ended"
            maintenanceJson(m)
        }
        post("/household/installers/{id}/unblock") { call ->
            households.getValue(principal(call).householdId!!).blocked -= call.param("id")
            null
        }
        get("/maintenance/active") { call ->
            val a = accountOrNull(call)
            val active = if (a?.role == "installer") {
                maintenance.firstOrNull { it.installerId == a.id && it.status == "granted" }
            } else {
                val h = household(call)
                maintenance.firstOrNull { it.householdId == h.id && it.status == "granted" }
            }
            JSONObject().put("maintenance", active?.let(::maintenanceJson) ?: JSONObject.NULL)
        }

        // Salle d'attente
        post("/waiting-room/ping") { call ->
            waiting[caregiver(call).id] = now()
            JSONObject().put("interval", 20)
        }
        get("/waiting-room") { call ->
            val h = household(call)
            val since = now() - 60_000
            val present = waiting.filter { it.value >= since }.keys.mapNotNull(accounts::get).filter { it.householdId == h.id }
            JSONObject().put("waiting", jsonArray(present) { JSONObject().put("id", it.id).put("displayName", it.displayName) })
        }
        post("/waiting-room/leave") { call ->
            waiting -= caregiver(call).id
            null
        }

        // Appels
        post("/calls") { call ->
            val t = tabletOrNull(call)
            val a = if (t == null) caregiver(call) else null
            val householdId = t?.householdId ?: a!!.householdId!!
            val callee = accounts[call.text("aidantId")]
                ?.takeIf { it.caregiver && it.householdId == householdId && it.id != a?.id }
                ?: throw Fail(404, "Aidant inconnu.")
            val rec = CallRec(newId("c"), householdId, t?.id ?: a!!.id, callee.id, "ringing")
            calls[rec.id] = rec
            val token = livekitToken(rec.room, if (t != null) "tablet" else "aidant-${a!!.id}")
            push(callee.id, mapOf("type" to "call", "callId" to rec.id, "caller" to (a?.displayName ?: t!!.label), "room" to rec.room))
            JSONObject().put("room", rec.room).put("token", token).put("callId", rec.id)
        }
        get("/calls/{id}") { call -> JSONObject().put("status", callOf(call).status) }
        post("/calls/{id}/decline") { call ->
            val rec = callOf(call)
            if (rec.status == "ringing") rec.status = "declined"
            JSONObject().put("status", rec.status)
        }
        post("/calls/{id}/end") { call ->
            val rec = callOf(call)
            if (rec.status == "ringing" || rec.status == "answered") rec.status = "ended"
            JSONObject().put("status", rec.status)
        }
        post("/calls/{id}/cancel") { call ->
            val rec = callOf(call)
            if (rec.status == "ringing") {
                rec.status = "cancelled"
                push(rec.calleeId, mapOf("type" to "cancel", "callId" to rec.id))
            }
            JSONObject().put("status", rec.status)
        }
        post("/livekit/token") { call ->
            val room = call.text("room") ?: throw Fail(400, "Salle manquante.")
            val t = tabletOrNull(call)
            val identity = if (t != null) {
                if (room != t.id) throw Fail(403, "Cette tablette n'a pas accès à cette salle.")
                "tablet"
            } else {
                val a = caregiver(call)
                val allowed = tablets[room]?.householdId == a.householdId ||
                    calls.values.any { it.room == room && (it.callerId == a.id || it.calleeId == a.id) }
                if (!allowed) throw Fail(403, "Tu n'as pas accès à cette salle.")
                "aidant-${a.id}"
            }
            JSONObject().put("token", livekitToken(room, identity))
        }
        post("/devices") { call ->
            val token = call.text("token") ?: throw Fail(400, "Jeton manquant.")
            val key = tabletOrNull(call)?.let { "tablet:${it.id}" } ?: account(call).id
            devices.getOrPut(key) { linkedSetOf() } += token
            null
        }
        get("/health") { JSONObject().put("status", "ok") }
        get("/app/version") { app ?: throw Fail(404, "Aucune mise à jour disponible.") }
        get("/app/apk") { apk ?: throw Fail(404, "Aucune mise à jour disponible.") }

        // LiveKit
        post("/livekit/join") { call ->
            val (room, identity) = livekitTokens[call.body.optString("token")] ?: throw Fail(401, "Jeton LiveKit invalide.")
            prune()
            // As in LiveKit, a second connection with the same identity replaces the first.
            participants.values.removeIf { it.room == room && it.identity == identity }
            val p = Participant("PA_" + secret().take(12), room, identity, now())
            participants[p.sid] = p
            calls.values.firstOrNull { it.room == room && it.status == "ringing" && identity == "aidant-${it.calleeId}" }
                ?.status = "answered"
            JSONObject().put("sid", p.sid).put("identity", identity).put("room", room)
        }
        post("/livekit/publish") { call ->
            val p = participant(call.text("sid"))
            p.camera = call.body.optBoolean("camera")
            p.microphone = call.body.optBoolean("microphone")
            p.front = call.body.optBoolean("front", true)
            null
        }
        get("/livekit/poll") { call ->
            val p = participant(call.query["sid"])
            p.lastPoll = now()
            val data = JSONArray(p.inbox.toList())
            p.inbox.clear()
            JSONObject()
                .put("participants", jsonArray(participants.values.filter { it.room == p.room }) {
                    JSONObject().put("identity", it.identity).put("camera", it.camera)
                        .put("microphone", it.microphone).put("front", it.front)
                })
                .put("data", data)
        }
        post("/livekit/send") { call ->
            val p = participant(call.text("sid"))
            val message = JSONObject().put("from", p.identity).put("payload", call.body.optString("payload"))
            participants.values.filter { it.room == p.room && it !== p }.forEach { it.inbox += message }
            null
        }
        post("/livekit/leave") { call ->
            participants.remove(call.text("sid"))
            null
        }

        // Stand-in controls, for other processes
        get("/_stub/pushes") { call ->
            val account = call.query["account"] ?: throw Fail(400, "Compte manquant.")
            jsonArray(outbox.remove(account).orEmpty()) { JSONObject(it) }
        }
        post("/_stub/livekit/drop") { call ->
            val room = call.text("room") ?: throw Fail(400, "Salle manquante.")
            participants.values.removeIf { it.room == room }
            null
        }
    }

    companion object {
        private const val STORE_PASSWORD = "haa-stub"

        /** The key store of the stand-in's certificate, also this JVM's trust store once started. */
        val trustStore: File get() = File("target/stubs/haa-stub.p12").absoluteFile

        /** Starts the stand-in on 127.0.0.1:[port] (0: any free port) with the state of [seed]. */
        fun start(port: Int = 0, seed: File = File("stubs/data/seed.json")): HaaServerStub {
            val ssl = sslContext()
            val http = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            http.httpsConfigurator = HttpsConfigurator(ssl)
            val executor = Executors.newCachedThreadPool()
            http.executor = executor
            return HaaServerStub(JSONObject(seed.readText()), http, executor).apply {
                // The seed's update, a file beside it, served at /app/apk.
                (app?.remove("apk") as String?)?.let { apk = seed.resolveSibling(it).readBytes() }
            }
        }

        /**
         * Loads the certificate that the build makes (pom.xml, with the JDK's keytool), trusts it
         * in this JVM through the platform's trust-store properties, and returns the server side's
         * SSLContext.
         */
        @Synchronized
        private fun sslContext(): SSLContext {
            val store = trustStore
            check(store.exists()) { "$store is missing: the Maven build (process-test-resources) makes it" }
            System.setProperty("javax.net.ssl.trustStore", store.path)
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, STORE_PASSWORD.toCharArray()) } }
            val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keys, STORE_PASSWORD.toCharArray()) }
            return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        }
    }
}

/** The objects of array [name], none when absent. */
private fun JSONObject.objects(name: String): List<JSONObject> =
    optJSONArray(name)?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty()

/** The strings of array [name], none when absent. */
private fun JSONObject.strings(name: String): List<String> =
    optJSONArray(name)?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()

/** A string field that may be absent or null. */
private fun JSONObject.str(name: String): String? = if (isNull(name)) null else optString(name)
