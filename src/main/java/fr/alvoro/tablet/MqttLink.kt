/*
 * Keeps a live MQTT link to the box. It turns the broker's revision messages into a replayed
 * revision flow and its per-tablet messages into BoxCommand events. Callers build it, call start()
 * once, and then collect connected, revisions and commands. Each connect, including automatic
 * reconnects, sets the connected state and subscribes again. stop() ends the session.
 */
package fr.alvoro.tablet

import com.hivemq.client.mqtt.MqttClient
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient
import java.net.URI
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Live link to the box's MQTT broker. On connect it subscribes
 * to `<prefix>/sync/revision` and
 * `<prefix>/tablet/<tabletId>/#` (play / notice / reminder / camera / close),
 * authenticating with the broker credentials when present, and
 * republishes what it receives as flows.
 */
class MqttLink(
    private val tabletId: String,
    mqttUrl: String,
    private val prefix: String,
    private val credentials: MqttCredentials? = null,
) {
    private val uri = URI(mqttUrl.replace("mqtt://", "tcp://"))
    private val client: Mqtt3AsyncClient = MqttClient.builder()
        .useMqttVersion3()
        .identifier("haa-$tabletId")
        .serverHost(uri.host)
        .serverPort(if (uri.port > 0) uri.port else 1883)
        .automaticReconnectWithDefaultConfig()
        .addConnectedListener {
            // This listener only runs once start() connects, and by then _connected below has been
            // initialized.
            _connected.value = true
            // Subscribing on every connect means the topics are subscribed again after each
            // automatic reconnect.
            subscribe()
        }
        .addDisconnectedListener { _connected.value = false }
        .buildAsync()

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    /**
     * With replay = 1, a collector that starts late still gets the latest revision. The extra
     * buffer lets tryEmit succeed from the client callback while collectors lag. When the buffer
     * is full, tryEmit returns false and the value is dropped.
     */
    private val _revisions = MutableSharedFlow<Long>(replay = 1, extraBufferCapacity = 8)
    val revisions: SharedFlow<Long> = _revisions.asSharedFlow()

    /**
     * There is no replay, so a command only reaches collectors active when it arrives. Past 32
     * buffered commands, tryEmit drops new ones.
     */
    private val _commands = MutableSharedFlow<BoxCommand>(extraBufferCapacity = 32)
    val commands: SharedFlow<BoxCommand> = _commands.asSharedFlow()

    fun start() {
        client.connectWith()
            .keepAlive(30)
            .apply {
                // apply keeps the builder chain intact. Without credentials the connect is sent
                // with no username or password.
                if (credentials != null) {
                    simpleAuth()
                        .username(credentials.username)
                        .password(credentials.password.toByteArray(StandardCharsets.UTF_8))
                        .applySimpleAuth()
                }
            }
            .send()
    }

    private fun subscribe() {
        // The payload is expected to be JSON with a numeric "revision". Invalid JSON or a missing
        // key throws inside runCatching, so the message is ignored.
        client.subscribeWith().topicFilter("$prefix/sync/revision").qos(MqttQos.AT_LEAST_ONCE)
            .callback { msg ->
                runCatching { _revisions.tryEmit(JSONObject(payload(msg.payloadAsBytes)).getLong("revision")) }
            }
            .send()
        // The # wildcard matches every subtopic under this tablet. The command is picked from the
        // topic's last segment below.
        client.subscribeWith().topicFilter("$prefix/tablet/$tabletId/#").qos(MqttQos.AT_LEAST_ONCE)
            .callback { msg ->
                val topic = msg.topic.toString()
                runCatching {
                    val p = JSONObject(payload(msg.payloadAsBytes))
                    when {
                        // runId and taskId are required: if either is missing, the exception is
                        // swallowed and no command is emitted. answerable defaults to true and
                        // attempt to 1.
                        topic.endsWith("/play") -> _commands.tryEmit(
                            BoxCommand.Play(
                                p.getString("runId"),
                                p.getString("taskId"),
                                p.optBoolean("answerable", true),
                                p.optInt("attempt", 1),
                            ),
                        )
                        // Absent fields give empty strings. question becomes null when it is
                        // absent, empty or JSON null.
                        topic.endsWith("/notice") -> _commands.tryEmit(
                            BoxCommand.Notice(
                                p.optString("runId"),
                                p.optString("title"),
                                p.optString("question").takeIf { it.isNotEmpty() && !p.isNull("question") },
                            ),
                        )
                        topic.endsWith("/reminder") -> _commands.tryEmit(
                            BoxCommand.Reminder(
                                p.optString("id"),
                                p.optString("title"),
                                p.optString("text"),
                            ),
                        )
                        // active defaults to false when the field is missing.
                        topic.endsWith("/camera") -> _commands.tryEmit(
                            BoxCommand.CameraWatching(
                                p.optBoolean("active"),
                                p.optString("viewerName"),
                                p.optString("cameraName"),
                            ),
                        )
                        // Topics matching none of these suffixes are ignored without error.
                        topic.endsWith("/close") -> _commands.tryEmit(
                            BoxCommand.Close(p.getString("runId")),
                        )
                    }
                }
            }
            .send()
    }

    private fun payload(bytes: ByteArray): String = String(bytes, StandardCharsets.UTF_8)

    fun stop() {
        // Failures while disconnecting are swallowed.
        runCatching { client.disconnect() }
    }
}
