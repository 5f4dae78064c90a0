package fr.alvoro.tablet

import android.Manifest
import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import fr.alvoro.core.ApiClient
import fr.alvoro.core.AppPrefs
import fr.alvoro.core.JsonHttp
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import stubs.BoxStub
import stubs.HaaServerStub
import stubs.Mosquitto

/**
 * A real broker, the server and box stand-ins, and the tablet's settings pointed at them before
 * the activity starts: a tablet registered as "Cuisine" when [configured], a fresh one otherwise.
 * The device has a light sensor and has granted the camera and the microphone.
 */
class TabletStands(private val configured: Boolean) : ExternalResource() {
    lateinit var broker: Mosquitto
    lateinit var server: HaaServerStub
    lateinit var box: BoxStub
    lateinit var tabletId: String
    val context: Application get() = ApplicationProvider.getApplicationContext()
    private val sensors get() = context.getSystemService(SensorManager::class.java)!!

    override fun before() {
        // androidx keeps the first test's Application in a static factory, which would give this
        // test's activity a view model of the previous one's application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        broker = Mosquitto.start()
        server = HaaServerStub.start()
        box = BoxStub.start(server, mqttUrl = broker.url)
        AppPrefs(context).serverUrl = server.url
        val config = TabletConfig(context)
        tabletId = config.tabletId
        if (configured) {
            val token = runBlocking { ApiClient(server.url, marie()).registerTablet(tabletId, "Cuisine") }
            config.apply(label = "Cuisine", serverUrl = server.url, tabletToken = token, boxUrl = box.url)
        }
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT))
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    override fun after() {
        box.stop()
        server.stop()
        broker.stop()
    }

    /** A session token of marie, principal of the household. */
    fun marie(): String = runBlocking { ApiClient(server.url).login("marie", "marie-mdp").token }

    /** Adds [task] to the box's plan, as the creator does. */
    fun addTask(task: JSONObject) = runBlocking {
        JsonHttp(box.url, marie()).request("POST", "/plan/changes", JSONObject().put("op", "put").put("type", "task").put("item", task))
    }

    /** The kinds of the alerts that the server holds for the household. */
    fun alerts(): List<String> = runBlocking { ApiClient(server.url, marie()).alertsOverview().alerts.map { "${it.kind} ${it.label}" } }

    /** The light sensor reads [lux]. */
    fun light(lux: Float) {
        val light = sensors.getDefaultSensor(Sensor.TYPE_LIGHT)
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, floatArrayOf(lux)).build())
    }
}

/** Runs what the main looper has due within [ms], moving its clock on (the view model's delays). */
fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Every text on screen. */
fun AndroidComposeTestRule<*, *>.texts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

/** Waits (moving the main looper's clock on a little each round) until a text containing [part] shows. */
fun AndroidComposeTestRule<*, *>.waitText(part: String, timeoutMs: Long = 20_000) =
    waitFor("« $part » à l'écran", timeoutMs) { texts().any { part in it } }

/** Waits (moving the clock on likewise) until [condition] holds; a timeout tells what the screen shows. */
fun AndroidComposeTestRule<*, *>.waitFor(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) =
    try {
        waitUntil(what, timeoutMs) { advance(50); condition() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("$what : toujours pas après $timeoutMs ms ; à l'écran : ${texts()}", e)
    }
