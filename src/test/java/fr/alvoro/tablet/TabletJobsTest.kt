/*
 * Drives MainActivity on a 1280 by 800 dp screen through a configured tablet's daily work, and
 * checks both what the screen shows and what reaches the box and the server. Each test first waits
 * until the view model reports the box up and the command link connected. It then acts through box
 * commands, plan additions, light readings or a call, and waits on screen texts or view model
 * state. Time-driven steps move the clock forward explicitly instead of waiting on the wall clock.
 */
package fr.alvoro.tablet

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import fr.alvoro.core.ApiClient
import fr.alvoro.core.CallSession
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.BoxStub

/** A configured tablet, from MainActivity, doing the resident's jobs through the stand-ins and a real broker. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class TabletJobsTest {
    /**
     * This is the outer rule of the chain, so the server, box and broker start before the activity
     * launches and stop after it closes.
     */
    private val stands = TabletStands(configured = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stands).around(compose)

    /**
     * Resolved through the activity's ViewModelProvider on each read, which yields the instance
     * the activity already holds, so assertions see the same state as the screen.
     */
    private val vm get() = ViewModelProvider(compose.activity)[TabletViewModel::class.java]

    /** Waits for the box to be up and the command link to be connected. */
    private fun connected() = compose.waitFor("le boîtier et son broker") { vm.status.value.boxUp && vm.status.value.mqtt }

    /**
     * Sends a command of this type to this tablet through the box; the play test keeps its result
     * as the run id under which the box later files the answer.
     */
    private fun command(type: String, payload: JSONObject) = stands.box.command(stands.tabletId, type, payload)

    private fun gone(text: String) = compose.waitFor("« $text » disparu") { compose.texts().none { text in it } }

    /**
     * Builds a daily question task on weekdays 1 to 7 at the given HH:mm; without a media id the
     * content's mediaId is JSON null.
     */
    private fun task(id: String, time: String, media: String? = null) = JSONObject().put("id", id).put("title", "Tâche $id")
        .put("schedule", JSONObject().put("type", "daily").put("time", time).put("days", org.json.JSONArray((1..7).toList())))
        .put("content", JSONObject().put("kind", "question").put("mediaId", media ?: JSONObject.NULL).put("questionText", "Question de $id ?"))

    @Test
    fun idleScreenShowsThePlansThreeDays() {
        connected()
        val today = LocalDate.now()
        for (day in 0L..2L) {
            // Each day header is the French full weekday name with its first letter capitalised,
            // so a Monday reads "Lundi"; today and the next two days must all appear.
            compose.waitText(today.plusDays(day).dayOfWeek.getDisplayName(TextStyle.FULL, Locale.FRANCE).replaceFirstChar { it.uppercase() })
        }
        // Today's walk may be marked (✔ or !); the two next days' are not.
        compose.onAllNodesWithText("📅 Promenade", substring = true).assertCountEquals(3)
        compose.onNodeWithText("🗓 Coiffeur").assertExists()
        compose.onNodeWithText("Cuisine · En attente").assertExists()
        // The arrow moves the view one day on, so the fourth day's header must then show.
        compose.onNodeWithText("›").performClick()
        compose.waitText(today.plusDays(3).dayOfWeek.getDisplayName(TextStyle.FULL, Locale.FRANCE).replaceFirstChar { it.uppercase() })
    }

    @Test
    fun playShowsTheMediaThenTheQuestionAndTheAnswerReachesTheBox() {
        connected()
        // A new task of the plan reaches the tablet through the revision that the box announces.
        stands.addTask(task("t-son", "06:00", media = "m-rappel"))
        compose.waitFor("le plan") { vm.plan.value.task("t-son") != null }
        val runId = command("play", JSONObject().put("taskId", "t-son"))!!
        compose.waitText("♪")
        // The sound plays in ExoPlayer, which ends it on a device; here its end is told to the model.
        vm.mediaFinished()
        compose.waitText("Question de t-son ?")
        compose.onNodeWithText("OUI").performClick()
        compose.waitFor("la réponse au boîtier") { stands.box.answer(runId) == "yes" }
        gone("Question de t-son ?")
    }

    @Test
    fun aSilentBoxLeadsToStandalonePlaybackAndItsAlerts() {
        connected()
        // LocalTime.toString gives at least HH:mm:ss, so take(5) keeps HH:mm, placing the task one
        // minute in the past so it is already due when standalone playback starts.
        stands.addTask(task("t-due", LocalTime.now().minusMinutes(1).toString().take(5)))
        compose.waitFor("le plan") { vm.plan.value.task("t-due") != null }
        // The port is kept so the box can come back at the same address the tablet already uses.
        val port = stands.box.url.substringAfterLast(':').toInt()
        stands.box.stop()

        // The health probe fails (three tries, 2 s apart, every 15 s of the model's clock).
        val downSince = TabletViewModel::class.java.getDeclaredField("downSince").apply { isAccessible = true }
        // Time is pushed one second per check until the private field turns nonzero, which marks
        // the start of the outage.
        compose.waitFor("la première sonde ratée") { advance(1_000); downSince.getLong(vm) != 0L }
        // The outage policy counts from downSince on the wall clock: here it began four minutes ago.
        downSince.setLong(vm, System.currentTimeMillis() - 4 * 60_000)
        // Four minutes passes both the 45 s to standalone and the 3 minutes to an alert that the
        // outage policy's own test pins, so both follow from this single change.
        compose.waitFor("le mode autonome") { vm.status.value.standalone }
        compose.waitText("Question de t-due ?")
        compose.waitFor("l'alerte box_down") { "box_down Cuisine" in stands.alerts() }

        // A new box on the saved port, tied to the same broker, lets the next probes succeed.
        stands.box = BoxStub.start(stands.server, port = port, mqttUrl = stands.broker.url)
        compose.waitFor("l'alerte box_back") { advance(1_000); "box_back Cuisine" in stands.alerts() }
        // The box counts as back only when boxUp is true and standalone has cleared as well.
        compose.waitFor("le boîtier de retour") { vm.status.value.let { it.boxUp && !it.standalone } }
    }

    @Test
    fun reminderAndCameraWatchBannersShowThenGo() {
        connected()
        // A reminder shows its title after the calendar mark and its text on a separate line.
        command("reminder", JSONObject().put("id", "r1").put("title", "Kiné à domicile").put("text", "Dans 30 minutes"))
        compose.waitText("🗓 Kiné à domicile")
        compose.onNodeWithText("Dans 30 minutes").assertExists()
        // After 10.5 s of the compose clock the banner must have left the screen.
        compose.mainClock.advanceTimeBy(10_500)
        gone("Kiné à domicile")

        command("camera", JSONObject().put("active", true).put("viewerName", "Paul").put("cameraName", "Entrée"))
        compose.waitText("📹 Caméra activée")
        compose.onNodeWithText("Paul regarde la caméra « Entrée »").assertExists()
        // Sending active false alone is enough to hide the camera banner.
        command("camera", JSONObject().put("active", false))
        gone("Caméra activée")
    }

    @Test
    fun aCaregiverJoiningShowsTheCallWithTheTabletsCameraOn() {
        connected()
        // The call can only start once the server lists the tablet as a participant in its own
        // room.
        compose.waitFor("la tablette dans sa salle") { "tablet" in stands.server.participants(stands.tabletId) }
        // Robolectric has no camera (the activity said so): here one comes back. Waiting in its
        // room, the tablet keeps its presence camera on.
        vm.camera.setUnavailable(false)
        compose.waitFor("la caméra active") { vm.camera.mode.value == CameraMode.Active }
        // A separate CallSession plays the caregiver and joins with a token for the tablet's room.
        val caregiver = CallSession(stands.context)
        runBlocking {
            val api = ApiClient(stands.server.url, stands.marie())
            caregiver.connect(api.livekitUrl, api.token(stands.tabletId))
        }
        compose.waitText("En appel avec marie")
        // Remote video on the caregiver's side means the tablet sends its camera into the call,
        // while the presence camera reports itself paused with reason "call".
        compose.waitFor("la caméra de la tablette") { caregiver.state.value.remoteVideo != null }
        compose.waitFor("la caméra en pause pendant l'appel") { vm.camera.mode.value == CameraMode.Paused("call") }
        caregiver.close()
        gone("En appel avec marie")
        // Closing the caregiver's session ends the call on the tablet, and the presence camera
        // returns to Active.
        compose.waitFor("la caméra de présence rendue") { vm.camera.mode.value == CameraMode.Active }
    }

    @Test
    fun presenceAndLightGiveTheCameraReportAndACalibrationProposesThresholds() {
        connected()
        val camera = vm.camera
        // Robolectric has no camera (the activity said so): here one comes back and sees someone.
        camera.setUnavailable(false)
        // At 50 lx the camera may run; the later 1 lx reading makes it pause for darkness.
        stands.light(50f)
        compose.waitFor("la caméra active") { camera.mode.value == CameraMode.Active }
        camera.onSample(true)
        camera.onSample(true)
        // Each report reads as its state plus its reason, trimmed, so a report with no reason
        // reads plain "present".
        val reports = { stands.box.cameraReports(stands.tabletId).map { (it.getString("state") + " " + it.optString("reason")).trim() } }
        compose.waitFor("le rapport « present »") { advance(300); reports().lastOrNull() == "present" }
        stands.light(1f)
        compose.waitFor("le rapport « dark »") { advance(300); reports().lastOrNull() == "paused dark" }

        camera.startCalibration()
        compose.waitText("Mesure de l'obscurité : 60 s")
        // Sixty readings of 2 lx, one per simulated second, fill the 60 s darkness measure
        // announced on screen.
        repeat(60) {
            stands.light(2f)
            advance(1_000)
        }
        compose.waitFor("la proposition") { camera.calibration.value is Calibration.Done }
        // A steady 2 lx yields a stop of 2 lx with the other two thresholds at 5 and 10 lx.
        assertEquals(DarknessThresholds(2f, 5f, 10f), (camera.calibration.value as Calibration.Done).thresholds)
        assertTrue(reports().isNotEmpty())
    }
}
