/*
 * STAND-IN for the box, the small HTTP server on the home network that commands the house's other
 * machines and can't be had here. Only a plain stand-in: it knows the caregivers and tablets of its
 * household through the HAA server stand-in's stores (in-process) and registers its address there.
 * It answers the box login, and keeps in memory the plan that the tablets play, loaded from
 * stubs/data/plan.json (its "day" fields are day offsets from today, turned into dates at start;
 * its media files lie in stubs/data/media/ and are tiny placeholders, the video no real film; its
 * "escalations" are the box's history). A change that the creator publishes bumps the revision,
 * which goes to `haa/sync/revision` when the box was given an MQTT broker.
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
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class BoxStub private constructor(
    private val server: HaaServerStub,
    val householdId: String,
    private val http: HttpServer,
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
    private val mqtt: Mqtt3AsyncClient? = mqttUrl?.let { URI(it.replace("mqtt://", "tcp://")) }?.let { uri ->
        MqttClient.builder().useMqttVersion3().identifier("haa-box-$householdId")
            .serverHost(uri.host).serverPort(if (uri.port > 0) uri.port else 1883)
            .automaticReconnectWithDefaultConfig().buildAsync()
    }

    /** The box's address on the home network, e.g. "http://127.0.0.1:8080". */
    val url: String = "http://127.0.0.1:${http.address.port}"

    init {
        load(planFile.absoluteFile.parentFile.resolve("media"))
        mqtt?.connect()
        http.createContext("/", routes())
        http.start()
        server.setBoxUrl(householdId, url)
    }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
        mqtt?.disconnect()
    }

    /** Records whether [tabletId]'s camera sees someone (the tablets' camera reports will do it). */
    fun setPresent(tabletId: String, seen: Boolean) = synchronized(lock) { present[tabletId] = seen }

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
    }

    companion object {
        /** The MQTT topics' prefix. */
        const val TOPIC_PREFIX = "haa"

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
