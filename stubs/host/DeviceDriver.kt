/*
 * STAND-IN for the device and its user: runs an Activity of the app (the launcher unless told
 * otherwise) under Robolectric, which hosts it, points the app's server setting at the stand-ins,
 * and works it from commands typed on standard input, printing the screen's texts after each:
 *   show | tap TEXT | type LABEL TEXT (LABEL: one word of the field's label) | back | wait SECONDS | shot FILE.png | push KEY=VALUE … | quit
 * Activities that the app starts are followed; `tap` also opens a notification whose title or text
 * matches; `push` delivers an FCM data message to AppFirebaseService as Android would.
 * System properties: haa.server (the server stand-in's URL), haa.activity (an Activity class),
 * haa.qualifiers (the screen, as Robolectric's qualifiers; a 800×1280 dp tablet by default).
 */
package stubs

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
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
import fr.alvoro.core.AppPrefs
import java.io.File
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceDriver {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Context>()
    private val activities = ArrayDeque<ActivityController<out Activity>>()

    @Test
    fun drive() {
        RuntimeEnvironment.setQualifiers(System.getProperty("haa.qualifiers") ?: "w800dp-h1280dp-mdpi")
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
                    else -> println("? $word")
                }
            }.onFailure { println("! ${it.message?.lineSequence()?.firstOrNull()}") }
            settle()
            show()
        }
    }

    private fun start(type: Class<*>, intent: android.content.Intent?) {
        @Suppress("UNCHECKED_CAST")
        activities += Robolectric.buildActivity(type as Class<Activity>, intent).setup()
    }

    /** Runs what is due on the main thread, then follows the activities that the app started or finished. */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        activities.removeAll { controller ->
            controller.get().isFinishing.also { if (it) controller.pause().stop().destroy() }
        }
        val next = shadowOf(app as android.app.Application).nextStartedActivity ?: return
        val component = next.component
        if (component == null || component.packageName != app.packageName) {
            println("→ ${next.action ?: next}")
        } else {
            start(Class.forName(component.className), next)
        }
        settle()
    }

    private fun tap(text: String) {
        val nodes = compose.onAllNodes(hasText(text, substring = true))
        // A node below the fold is scrolled into view first, as a finger would.
        if (nodes.fetchSemanticsNodes().isNotEmpty()) {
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
