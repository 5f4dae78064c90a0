/*
 * STAND-IN for the box, the small HTTP server on the home network that commands the house's other
 * machines and can't be had here. Only a plain stand-in: it knows the caregivers and tablets of its
 * household through the HAA server stand-in's stores (in-process) and registers its address there.
 * It answers the box login, and keeps in memory the plan that the tablets play, loaded from
 * stubs/data/plan.json (its "day" fields are day offsets from today, turned into dates at start;
 * its media files lie in stubs/data/media/ and are tiny placeholders, the video no real film; its
 * "escalations" are the box's history). A change that the creator publishes bumps the revision,
 * which goes to `haa/sync/revision` when the box was given an MQTT broker.
 * For the tablets it answers what their box client calls: its identity (/info), registration
 * (409 when another tablet of the household has the name), broker logins, the settings of
 * stubs/data/settings.json, answers to the runs it started, "seen" and camera reports (which set
 * the presence that GET /tablets shows), health, and the caregivers' interventions (410 once
 * ended, by DELETE or after the settings' intervention timeout without activity). Through the
 * broker, a real one (Debian's mosquitto), it publishes the commands that a person asks for with
 * POST /_stub/command {tabletId, type, payload} or through [command]: play (which starts a run),
 * notice, reminder, camera and close, on `haa/tablet/<tabletId>/<type>`.
 */
package stubs

import com.hivemq.client.mqtt.MqttClient
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class BoxStub private constructor(
    private val server: HaaServerStub,
    val householdId: String,
    private var http: HttpServer,
    private val executor: ExecutorService,
    planFile: File,
    /** The MQTT broker that the box announces revisions on, e.g. "mqtt://127.0.0.1:1883"; null: none. */
    val mqttUrl: String?,
) {
    private val lock = Any()
    private val random = SecureRandom()
    /** This box's own tokens (access and refresh) → account id. */
    private val tokens = mutableMapOf<String, String>()
    /** The plan that GET /sync serves, as Plan.parse on the tablet reads it. */
    private val plan = JSONObject(planFile.readText())
    /** The box's escalation history, newest last. */
    private val escalations = mutableListOf<JSONObject>()
    /** Media id → (file, mime). */
    private val mediaFiles = mutableMapOf<String, Pair<File, String>>()
    /** Tablet id → whether its camera sees someone now. */
    private val present = mutableMapOf<String, Boolean>()
    /** Tablet id → the name it registered with this box. */
    private val registered = mutableMapOf<String, String>()
    /** Tablet id → the broker login this box gave it. */
    private val mqttLogins = mutableMapOf<String, JSONObject>()
    /** Run id → the tablet and task of a play command. */
    private val runs = linkedMapOf<String, Pair<String, String>>()
    /** Run id → "yes" or "no", as the tablet answered. */
    private val answers = mutableMapOf<String, String>()
    /** Tablet id → its camera reports, oldest first. */
    private val cameraReports = mutableMapOf<String, MutableList<JSONObject>>()
    /** Tablet id → when it last said it was there. */
    private val seen = mutableMapOf<String, Long>()
    /** Tablet id → its caregiver intervention (escalation suspended). */
    private val interventions = mutableMapOf<String, Intervention>()
    private val settings = JSONObject(planFile.absoluteFile.parentFile.resolve("settings.json").readText())

    private class Intervention(var lastActivity: Long) {
        var ended = false
    }

    private val mqtt: Mqtt3AsyncClient? = mqttUrl?.let { URI(it.replace("mqtt://", "tcp://")) }?.let { uri ->
        MqttClient.builder().useMqttVersion3().identifier("haa-box-$householdId")
            .serverHost(uri.host).serverPort(if (uri.port > 0) uri.port else 1883)
            .automaticReconnectWithDefaultConfig().buildAsync()
    }

    /** The box's address on the home network, e.g. "http://127.0.0.1:8080". */
    val url: String = "http://127.0.0.1:${http.address.port}"

    private val router = routes()

    init {
        load(planFile.absoluteFile.parentFile.resolve("media"))
        mqtt?.connect()
        http.createContext("/", router)
        http.start()
        server.setBoxUrl(householdId, url)
    }

    /** Unplugs the box (it no longer answers on its port) or plugs it in again on that port, its state kept. */
    @Synchronized
    fun power(on: Boolean) {
        http.stop(0)
        if (on) http = HttpServer.create(http.address, 0).apply {
            executor = this@BoxStub.executor
            createContext("/", router)
            start()
        }
    }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
        mqtt?.disconnect()
    }

    /** Records whether [tabletId]'s camera sees someone (the tablets' camera reports do it too). */
    fun setPresent(tabletId: String, seen: Boolean) = synchronized(lock) { present[tabletId] = seen }

    /** The answer ("yes" or "no") that the tablet sent for [runId], null until then. */
    fun answer(runId: String): String? = synchronized(lock) { answers[runId] }

    /** The camera reports of [tabletId] ({state, reason?}), oldest first. */
    fun cameraReports(tabletId: String): List<JSONObject> = synchronized(lock) { cameraReports[tabletId].orEmpty().toList() }

    /** Whether [tabletId]'s intervention is under way (true), ended (false) or was never started (null). */
    fun interventionActive(tabletId: String): Boolean? = synchronized(lock) { interventions[tabletId]?.let { !ended(it) } }

    /**
     * Publishes a command for [tabletId] as the box does: "play" ([payload] holds the taskId; a
     * new run is started and its id put in the payload and returned), "notice", "reminder",
     * "camera" or "close". Throws when the box has no broker, the type is unknown or the task is
     * not in the plan.
     */
    fun command(tabletId: String, type: String, payload: JSONObject): String? {
        val client = mqtt ?: throw Fail(409, "Ce boîtier n'a pas de broker MQTT.")
        if (type !in COMMANDS) throw Fail(400, "Commande inconnue : $type.")
        val runId = synchronized(lock) {
            if (type != "play") return@synchronized null
            val taskId = payload.optString("taskId")
            if (plan.getJSONArray("tasks").objects().none { it.optString("id") == taskId }) throw Fail(404, "Tâche inconnue.")
            "run-${runs.size + 1}".also {
                runs[it] = tabletId to taskId
                payload.put("runId", it)
            }
        }
        client.publishWith().topic("$TOPIC_PREFIX/tablet/$tabletId/$type").qos(MqttQos.AT_LEAST_ONCE)
            .payload(payload.toString().toByteArray()).send().join()
        return runId
    }

    private fun ended(i: Intervention) =
        i.ended || System.currentTimeMillis() - i.lastActivity > settings.optLong("interventionTimeoutMinutes", 10) * 60_000

    /** Turns the seed's day offsets into dates, its media files into entries, its history into [escalations]. */
    private fun load(mediaDir: File) {
        val today = LocalDate.now()
        val now = System.currentTimeMillis()
        fun JSONObject.dated() = apply { if (has("day")) put("date", today.plusDays(getLong("day")).toString()).remove("day") }
        plan.getJSONArray("tasks").objects().forEach { it.getJSONObject("schedule").dated() }
        plan.getJSONArray("events").objects().forEach { it.dated() }
        plan.getJSONArray("media").objects().forEach { m ->
            val file = mediaDir.resolve(m.remove("file") as String)
            val bytes = file.readBytes()
            val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            m.put("size", bytes.size.toLong()).put("sha256", sha).put("url", "/media/${m.getString("id")}")
            mediaFiles[m.getString("id")] = file to m.getString("mime")
        }
        (plan.remove("escalations") as JSONArray?)?.objects()?.forEach {
            escalations += it.put("at", now - it.getLong("minutesAgo") * 60_000).apply { remove("minutesAgo") }
        }
    }

    private fun secret(): String = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    // ---- Who calls ----

    /** A caregiver of the household: this box's own login, or a session of the server. */
    private fun isCaregiver(call: Call) = call.bearer?.let { it in tokens || server.isCaregiverSession(householdId, it) } == true

    private fun isTablet(call: Call) = call.bearer?.let { server.isTabletToken(householdId, it) } == true

    private fun caregiver(call: Call) {
        if (!isCaregiver(call)) throw if (isTablet(call)) Fail(403, "Réservé aux aidants de la maison.") else Fail(401, "Connexion requise.")
    }

    private fun tablet(call: Call) {
        if (!isTablet(call)) throw Fail(401, "Réservé aux tablettes de la maison.")
    }

    private fun caregiverOrTablet(call: Call) {
        if (!isCaregiver(call) && !isTablet(call)) throw Fail(401, "Connexion requise.")
    }

    // ---- The plan ----

    private fun etag() = "\"rev-${plan.getLong("revision")}\""

    /**
     * Applies one change of the creator: `{op:"put", type, item}` replaces the item with the same
     * id or adds it; `{op:"delete", type, id}` removes it (already gone: nothing to do).
     */
    private fun applyChange(change: JSONObject) {
        val type = change.optString("type")
        val key = when (type) {
            "task" -> "tasks"
            "event" -> "events"
            else -> throw Fail(400, "Type de modification inconnu.")
        }
        val items = plan.getJSONArray(key).objects()
        val kept = when (change.optString("op")) {
            "put" -> {
                val item = change.optJSONObject("item") ?: throw Fail(400, "Élément manquant.")
                val id = item.optString("id")
                if (id.isBlank() || runCatching { checkItem(type, item) }.isFailure) {
                    throw Fail(400, if (type == "task") "Tâche invalide." else "Événement invalide.")
                }
                val at = items.indexOfFirst { it.optString("id") == id }
                if (at >= 0) items.toMutableList().apply { set(at, item) } else items + item
            }
            "delete" -> items.filter { it.optString("id") != change.optString("id") }
            else -> throw Fail(400, "Opération inconnue.")
        }
        plan.put(key, JSONArray(kept))
        plan.put("revision", plan.getLong("revision") + 1)
        val payload = JSONObject().put("revision", plan.getLong("revision")).toString().toByteArray()
        mqtt?.publishWith()?.topic("$TOPIC_PREFIX/sync/revision")?.qos(MqttQos.AT_LEAST_ONCE)?.retain(true)
            ?.payload(payload)?.send()
    }

    /** Throws when the tablet could not read [item] (Plan.parse's required fields and formats). */
    private fun checkItem(type: String, item: JSONObject) {
        if (type == "task") {
            require(item.getJSONObject("content").getString("kind") in setOf("question", "video", "audio"))
            val schedule = item.getJSONObject("schedule")
            LocalTime.parse(schedule.getString("time"))
            if (schedule.getString("type") == "once") LocalDate.parse(schedule.getString("date"))
        } else {
            LocalDate.parse(item.getString("date"))
            listOf("start", "end").filter { !item.isNull(it) && item.has(it) }.forEach { LocalTime.parse(item.getString(it)) }
        }
    }

    private fun media(call: Call): Reply {
        val (file, mime) = mediaFiles[call.param("id")] ?: throw Fail(404, "Média introuvable.")
        val bytes = file.readBytes()
        val from = call.header("Range")?.let { Regex("bytes=(\\d+)-").matchEntire(it.trim()) }?.groupValues?.get(1)?.toLong()
            ?: return Reply(200, bytes, mapOf("Content-Type" to mime, "Accept-Ranges" to "bytes"))
        if (from >= bytes.size) throw Fail(416, "Plage demandée hors du fichier.")
        return Reply(
            206, bytes.copyOfRange(from.toInt(), bytes.size),
            mapOf("Content-Type" to mime, "Content-Range" to "bytes $from-${bytes.size - 1}/${bytes.size}"),
        )
    }

    /** Every path of the box; later ones are added here. */
    private fun routes() = Router(lock).apply {
        post("/auth/login") { call ->
            val account = server.checkCaregiver(householdId, call.body.optString("login"), call.body.optString("password"))
                ?: throw Fail(401, "Identifiant ou mot de passe incorrect.")
            val token = secret()
            val refresh = secret()
            tokens[token] = account.getString("id")
            tokens[refresh] = account.getString("id")
            JSONObject().put("token", token).put("refreshToken", refresh).put("account", account)
        }
        get("/sync") { call ->
            caregiverOrTablet(call)
            if (call.header("If-None-Match") == etag()) Reply(304, ByteArray(0), mapOf("ETag" to etag()))
            else Reply(200, JSONObject(plan.toString()), mapOf("ETag" to etag()))
        }
        post("/plan/changes") { call ->
            caregiver(call)
            applyChange(call.body)
            JSONObject().put("revision", plan.getLong("revision"))
        }
        get("/tablets") { call ->
            caregiver(call)
            jsonArray(server.tabletLabels(householdId).entries) {
                JSONObject().put("id", it.key).put("label", it.value).put("present", present[it.key] == true)
            }
        }
        get("/escalations") { call ->
            caregiver(call)
            val labels = server.tabletLabels(householdId)
            jsonArray(escalations) { JSONObject(it.toString()).put("tabletLabel", labels[it.getString("tabletId")] ?: it.getString("tabletId")) }
        }
        get("/media/{id}") { call ->
            caregiverOrTablet(call)
            media(call)
        }

        // The tablets
        get("/info") {
            JSONObject().put("service", "haa-box").put("mqttUrl", mqttUrl ?: JSONObject.NULL).put("topicPrefix", TOPIC_PREFIX)
                .put("timeZone", ZoneId.systemDefault().id).put("serverUrl", server.url).put("mqttAuth", false)
        }
        get("/health") { JSONObject().put("ok", true) }
        get("/settings") { call ->
            caregiverOrTablet(call)
            settings
        }
        post("/tablets") { call ->
            tablet(call)
            val id = call.text("id") ?: throw Fail(400, "Identifiant de tablette manquant.")
            val label = call.text("label")?.trim() ?: throw Fail(400, "Donne un nom à la tablette.")
            if ((server.tabletLabels(householdId) + registered).any { it.key != id && it.value.equals(label, ignoreCase = true) }) {
                throw Fail(409, "Le nom « $label » est déjà pris par une autre tablette.")
            }
            registered[id] = label
            null
        }
        post("/tablets/{id}/mqtt") { call ->
            tablet(call)
            mqttLogins.getOrPut(call.param("id")) { JSONObject().put("username", "tablette-${call.param("id")}").put("password", secret()) }
        }
        post("/tablets/{id}/seen") { call ->
            tablet(call)
            seen[call.param("id")] = System.currentTimeMillis()
            null
        }
        post("/tablets/{id}/camera") { call ->
            tablet(call)
            val state = call.text("state")?.takeIf { it in setOf("present", "absent", "paused") } ?: throw Fail(400, "État de caméra inconnu.")
            cameraReports.getOrPut(call.param("id")) { mutableListOf() } +=
                JSONObject().put("state", state).apply { call.text("reason")?.let { put("reason", it) } }
            present[call.param("id")] = state == "present"
            JSONObject().put("enabled", true)
        }
        post("/runs/{runId}/answer") { call ->
            tablet(call)
            if (call.param("runId") !in runs) throw Fail(404, "Exécution inconnue.")
            answers[call.param("runId")] = call.text("value")?.takeIf { it == "yes" || it == "no" } ?: throw Fail(400, "Réponse inconnue.")
            null
        }

        // Interventions of the caregivers
        put("/intervention") { call ->
            caregiver(call)
            interventions[call.text("tabletId") ?: throw Fail(400, "Tablette manquante.")] = Intervention(System.currentTimeMillis())
            null
        }
        post("/intervention/activity") { call ->
            caregiver(call)
            val i = interventions[call.text("tabletId")]?.takeIf { !ended(it) } ?: throw Fail(410, "L'intervention est terminée.")
            i.lastActivity = System.currentTimeMillis()
            null
        }
        delete("/intervention") { call ->
            caregiver(call)
            interventions[call.query["tabletId"]]?.ended = true
            null
        }

        // Stand-in control: a command that a person asks the box to send
        post("/_stub/command") { call ->
            val runId = command(call.text("tabletId") ?: throw Fail(400, "Tablette manquante."), call.body.optString("type"),
                call.body.optJSONObject("payload") ?: JSONObject())
            JSONObject().put("runId", runId ?: JSONObject.NULL)
        }
    }

    companion object {
        /** The MQTT topics' prefix. */
        const val TOPIC_PREFIX = "haa"

        /** The commands that the tablets read, by the last part of their topic. */
        val COMMANDS = setOf("play", "notice", "reminder", "camera", "close")

        /**
         * Starts a box of [householdId] on 127.0.0.1:[port] (0: any free port) with the plan of
         * [plan], announcing revisions on the broker at [mqttUrl] if one is given.
         */
        fun start(
            server: HaaServerStub,
            householdId: String = "h1",
            port: Int = 0,
            plan: File = File("stubs/data/plan.json"),
            mqttUrl: String? = null,
        ): BoxStub {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            val executor = Executors.newCachedThreadPool()
            http.executor = executor
            return BoxStub(server, householdId, http, executor, plan, mqttUrl)
        }
    }
}

/** The objects of an array. */
private fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }
