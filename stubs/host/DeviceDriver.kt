/*
 * STAND-IN for the device and its user: runs an Activity of the app (the launcher unless told
 * otherwise) under Robolectric, which hosts it, points the app's server setting at the stand-ins,
 * and works it from commands typed on standard input, printing the screen's texts after each:
 *   show | tap TEXT | type LABEL TEXT (LABEL: one word of the field's label) | back | wait SECONDS | shot FILE.png
 *   | push KEY=VALUE … | allow | light LUX | open | boot | quit
 * Activities that the app starts are followed (an intent for a singleTop activity on top goes to its
 * onNewIntent), and the main looper's and Compose's clocks follow the wall clock. `tap` also opens a
 * notification whose title or text matches; `push` delivers an FCM data message to
 * AppFirebaseService as Android would; `allow` answers yes to what the app asks of Android (the
 * manifest's permissions, drawing over other apps, installing packages); `light` is a reading of the
 * device's light sensor; `open` starts the app again from its icon, `boot` restarts the device.
 * System properties: haa.server (the server stand-in's URL), haa.activity (an Activity class),
 * haa.qualifiers (the screen, as Robolectric's qualifiers; a 800×1280 dp tablet by default).
 */
package stubs

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import fr.alvoro.aidant.AppFirebaseService
import fr.alvoro.app.LauncherActivity
import fr.alvoro.core.AppPrefs
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceDriver {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Context>()
    private val activities = ArrayDeque<ActivityController<out Activity>>()
    private val sensors get() = app.getSystemService(SensorManager::class.java)!!
    /** The wall-clock time up to which the app's clocks have run. */
    private var clock = System.currentTimeMillis()

    @Test
    fun drive() {
        RuntimeEnvironment.setQualifiers(System.getProperty("haa.qualifiers") ?: "w800dp-h1280dp-mdpi")
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT))
        System.getProperty("haa.server")?.let { AppPrefs(app).serverUrl = it }
        start(Class.forName(System.getProperty("haa.activity") ?: "fr.alvoro.app.LauncherActivity"), null)
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { generateSequence(::readLine).forEach(lines::put); lines.put("quit") }
        show()
        while (true) {
            // The app keeps running between commands: its main looper turns while none is typed.
            val line = lines.poll(100, TimeUnit.MILLISECONDS)?.trim()
            settle()
            if (line.isNullOrEmpty()) continue
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            runCatching {
                when (word) {
                    "quit" -> return
                    "show" -> Unit
                    "tap" -> tap(rest)
                    "type" -> compose.onAllNodes(hasSetTextAction() and hasText(rest.substringBefore(' '), substring = true))
                        .onFirst().apply { runCatching { performScrollTo() } }.performTextReplacement(rest.substringAfter(' ', ""))
                    "back" -> activities.lastOrNull()?.get()?.onBackPressed()
                    "wait" -> repeat(((rest.toDoubleOrNull() ?: 1.0) * 10).toInt()) { Thread.sleep(100); settle() }
                    "shot" -> File(rest).outputStream().use {
                        compose.onAllNodes(isRoot()).onFirst().captureToImage().asAndroidBitmap()
                            .compress(Bitmap.CompressFormat.PNG, 100, it)
                    }
                    "push" -> Robolectric.buildService(AppFirebaseService::class.java).create().get()
                        .onMessageReceived(RemoteMessage.Builder("haa@fcm").setData(
                            rest.split(' ').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') },
                        ).build())
                    "allow" -> {
                        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
                        shadowOf(app as Application).grantPermissions(*info.requestedPermissions.orEmpty())
                        ShadowSettings.setCanDrawOverlays(true)
                        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                    }
                    "light" -> shadowOf(sensors).sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_LIGHT), floatArrayOf(rest.toFloat())).build(),
                    )
                    "open" -> {
                        close()
                        start(LauncherActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
                    }
                    "boot" -> {
                        close()
                        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
                    }
                    else -> println("? $word")
                }
            }.onFailure { println("! ${it.message?.lineSequence()?.firstOrNull()}") }
            settle()
            show()
        }
    }

    private fun start(type: Class<*>, intent: Intent?) {
        @Suppress("UNCHECKED_CAST")
        activities += Robolectric.buildActivity(type as Class<Activity>, intent).setup()
    }

    /** Ends the activities, as when the app is closed or the device goes off. */
    private fun close() {
        activities.forEach { it.pause().stop().destroy() }
        activities.clear()
    }

    /**
     * Runs what has come due on the main thread and in Compose since the last time, by the wall
     * clock, then follows the activities that the app started or finished.
     */
    private fun settle() {
        val elapsed = System.currentTimeMillis() - clock
        clock += elapsed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed))
        compose.mainClock.advanceTimeBy(elapsed)
        activities.removeAll { controller ->
            controller.get().isFinishing.also { if (it) controller.pause().stop().destroy() }
        }
        val next = shadowOf(app as Application).nextStartedActivity ?: return
        val component = next.component
        val top = activities.lastOrNull()
        if (component == null || component.packageName != app.packageName) {
            println("→ ${next.action ?: next} ${next.dataString.orEmpty()}")
        } else if (top?.get()?.componentName == component && (next.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 ||
                app.packageManager.getActivityInfo(component, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP)
        ) {
            top.newIntent(next)
        } else {
            start(Class.forName(component.className), next)
        }
        settle()
    }

    private fun tap(text: String) {
        // As a finger would: what can be clicked and shows TEXT, then what contains it, then any text.
        val nodes = listOf(
            hasClickAction() and hasText(text), hasClickAction() and hasText(text, substring = true), hasText(text, substring = true),
        ).map { compose.onAllNodes(it) }.firstOrNull { it.fetchSemanticsNodes().isNotEmpty() }
        // A node below the fold is scrolled into view first.
        if (nodes != null) {
            return nodes.onFirst().apply { runCatching { performScrollTo() } }.performClick().let { }
        }
        val manager = app.getSystemService(NotificationManager::class.java)
        val notification = shadowOf(manager).allNotifications.firstOrNull {
            "${shadowOf(it).contentTitle} ${shadowOf(it).contentText}".contains(text)
        } ?: error("rien à toucher : $text")
        notification.contentIntent.send()
    }

    /** Prints the texts of the screens and dialogs, in order, and the notifications. */
    private fun show() {
        println("── ${activities.lastOrNull()?.get()?.javaClass?.name}")
        fun walk(node: SemanticsNode) {
            val texts = node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" })
            if (texts.isNotEmpty()) println("  " + texts.joinToString(" "))
            node.children.forEach(::walk)
        }
        runCatching { compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk) }
        val manager = app.getSystemService(NotificationManager::class.java)
        shadowOf(manager).allNotifications.forEach { println("  🔔 ${shadowOf(it).contentTitle} — ${shadowOf(it).contentText}") }
        System.out.flush()
    }
}

/** Runs the driver outside Maven's test phase (see the README's start command). */
fun main() {
    exitProcess(if (JUnitCore.runClasses(DeviceDriver::class.java).wasSuccessful()) 0 else 1)
}
