/*
 * Runs caregiver call scenarios in MainActivity under Robolectric, while the test drives the other
 * party through CallSession and ApiClient. AidantStands is chained outside the Compose rule, so
 * its server and box outlive the activity. Every CallSession the test opens is recorded in others
 * and closed after each test. Waits go through until, which advances the main looper's clock in
 * 200 ms steps so that call timeouts elapse within a 30 s real limit. Server pushes for an account
 * are replayed into AppFirebaseService, and an incoming call is opened by handing its
 * notification's intent to the view model.
 */
package fr.alvoro.aidant

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import fr.alvoro.core.ApiClient
import fr.alvoro.core.CallSession
import io.livekit.android.room.track.VideoTrack
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The caregiver's calls from MainActivity, over the server and LiveKit stand-ins. The other side is
 * played by the app's own core classes: a tablet's CallSession with its tablet token, a colleague's
 * ApiClient and CallSession, and the push messages through AppFirebaseService.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class AidantCallsTest {
    private val stubs = AidantStands()
    private val server get() = stubs.server
    private val box get() = stubs.box
    /**
     * These are the sessions the test joins for tablets or colleagues; each is added before it
     * connects, so closeOthers closes it even if connecting or a later step fails.
     */
    private val others = mutableListOf<CallSession>()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    val ui = createAndroidComposeRule<MainActivity>()

    @After
    fun closeOthers() = others.forEach { it.close() }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stubs).around(ui)

    /**
     * The view model is looked up again at each use, so it is the one the current activity's
     * screen uses.
     */
    private val viewModel get() = ViewModelProvider(ui.activity)[AidantViewModel::class.java]

    private fun shown(text: String) = ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Runs the main looper's clock on until [done]: the call code's waits and deadlines (30 s for a
     * tablet, 20 s of grace, the follow hold) run on SystemClock, ten times faster here.
     */
    private fun until(done: () -> Boolean) {
        // Each pass advances the looper clock by 200 ms and sleeps 20 ms of real time, so within
        // the 30 s limit up to roughly 300 s of app time can pass; check throws an
        // IllegalStateException with the given message once the limit is reached.
        val end = System.currentTimeMillis() + TIMEOUT
        while (!done()) {
            check(System.currentTimeMillis() < end) { "still waiting" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            // The short real sleep lets work on other threads, such as network calls and room
            // events, progress between clock steps.
            Thread.sleep(20)
        }
    }

    private fun waitFor(text: String) = until { shown(text) }

    private fun tap(text: String) = ui.onNodeWithText(text).performClick()

    private fun signIn(login: String, password: String) {
        listOf("Identifiant" to login, "Mot de passe" to password).forEach { (label, value) ->
            ui.onNodeWithText(label).performTextClearance()
            ui.onNodeWithText(label).performTextInput(value)
        }
        tap("Se connecter")
        // Any greeting counts, so the same helper serves every account.
        waitFor("Bonjour")
    }

    /**
     * Logs in with a password made of the login followed by -mdp, and returns a client that
     * carries that session's token; the call blocks the calling thread.
     */
    private fun api(login: String) = runBlocking { ApiClient(server.url, ApiClient(server.url).login(login, "$login-mdp").token) }

    /** A tablet of the house in its room, joined as the tablet's runSession does, with its own token. */
    private fun tablet(id: String, label: String): CallSession = runBlocking {
        // The tablet is registered through the principal account; the token that comes back
        // authorises a client, which then asks for a room token named after the tablet id and
        // joins that room.
        val own = ApiClient(server.url, api("marie").registerTablet(id, label))
        CallSession(context).also { others += it; it.connect(own.livekitUrl, own.token(id)) }
    }

    /**
     * Reads the session's current state once; callers poll it through until.
     */
    private fun CallSession.sees(identity: String) = identity in state.value.remoteIdentities

    /** Delivers the server's pushes for [account] to the FCM service, as Android would. */
    private fun deliver(account: String) = server.pushes(account).forEach {
        // Each push gets a new service instance, as a separate delivery would.
        Robolectric.buildService(AppFirebaseService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("haa@fcm").setData(it).build())
    }

    /** Taps the incoming call's notification. */
    private fun openIncoming(callId: String) {
        // The colleague account's pushes are delivered so the call notification exists before it
        // is looked up.
        deliver("paul")
        val notification = shadowOf(context.getSystemService(android.app.NotificationManager::class.java))
            .getNotification(callId, 1)
        // The notification is tagged with the call id and uses id 1; its content intent goes to
        // the view model as a tap on the notification would send it.
        viewModel.handleIntent(shadowOf(notification.contentIntent).savedIntent)
        waitFor("Appel de")
    }

    @Test
    fun aTabletCallConnectsWithItsControlsAndEndsOnHangUp() {
        signIn("marie", "marie-mdp")
        waitFor("Appeler Salon")
        tap("Appeler Salon")
        waitFor("En attente de la tablette…")
        val salon = tablet("tab-salon", "Salon")
        waitFor("En appel avec Salon")
        // The tablet must see the caregiver and a front-camera video before the tap below; after
        // the tap, its remote video reports a camera that is not the front one.
        until { salon.sees("aidant-marie") && salon.state.value.remoteVideo?.frontCamera == true }
        tap("\uD83D\uDD04")
        until { salon.state.value.remoteVideo?.frontCamera == false }

        // Back from the background during the call, the camera is turned off and on again.
        val local = CopyOnWriteArrayList<VideoTrack?>()
        // Every value of the local video track is recorded: Unconfined starts the collector at
        // once on this thread, and the copy-on-write list lets the test read it while the
        // collector appends.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { viewModel.session.value!!.room.localVideo.collect { local += it } }
        // Stepping down to STARTED pauses the activity, and RESUMED brings it back; this round
        // trip is what turns the camera off and on again.
        ui.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        ui.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        until { local.size >= 3 }
        watch.cancel()
        // The first three recorded values must be a track, then none, then a track again.
        assertEquals(listOf(true, false, true), local.take(3).map { it != null })

        tap("\uD83D\uDCDE")
        waitFor("Bonjour Marie Martin")
        // The tablet receives the goodbye and no longer has the caregiver in its room.
        until { salon.state.value.peerSaidBye && !salon.sees("aidant-marie") }
    }

    @Test
    fun aTabletThatNeverJoinsGivesTheNotice() {
        // No tablet joins in this test, so the waiting screen stays until the tablet deadline
        // passes on the advanced clock and the notice appears.
        signIn("paul", "paul-mdp")
        waitFor("Appeler Chambre")
        tap("Appeler Chambre")
        waitFor("En attente de la tablette…")
        waitFor("Chambre ne répond pas : l'app tablette est-elle ouverte ?")
    }

    @Test
    fun theCallFollowsThePersonAndAManualChoiceWins() {
        // Both tablets are in their rooms and presence is in the salon before sign-in, so the call
        // starts in follow mode.
        val salon = tablet("tab-salon", "Salon")
        val chambre = tablet("tab-chambre", "Chambre")
        box.setPresent("tab-salon", true)
        signIn("marie", "marie-mdp")
        waitFor("Appeler Salon")
        tap("Appeler Salon")
        waitFor("L'appel suit la personne")

        // Moving presence to the other room switches the call there, and the caregiver leaves the
        // first tablet's room.
        box.setPresent("tab-salon", false)
        box.setPresent("tab-chambre", true)
        waitFor("En appel avec Chambre")
        until { chambre.sees("aidant-marie") && !salon.sees("aidant-marie") }

        // A manual room choice from the picker wins over presence and suspends following; turning
        // following back on returns the call to the room where presence now is.
        tap("\uD83D\uDCCD")
        tap("Salon")
        waitFor("En appel avec Salon")
        waitFor("Suivi automatique suspendu")
        until { salon.sees("aidant-marie") && !chambre.sees("aidant-marie") }
        tap("Réactiver le suivi")
        waitFor("En appel avec Chambre")
        // Hanging up ends the session now in use, the one on the second tablet.
        tap("\uD83D\uDCDE")
        until { chambre.state.value.peerSaidBye && !chambre.sees("aidant-marie") }
    }

    @Test
    fun aDroppedRoomIsRebuiltOrEndsOnTheInterruptedScreen() {
        var salon = tablet("tab-salon", "Salon")
        signIn("marie", "marie-mdp")
        waitFor("Appeler Salon")
        tap("Appeler Salon")
        waitFor("En appel avec Salon")
        // The current session object is kept so a rebuilt call can be told apart by identity.
        val first = viewModel.session.value

        // The tablet comes back within the grace time: the call is rebuilt.
        server.dropRoom("tab-salon")
        // The server room is dropped and the tablet's session closed, and then a new session for
        // the same tablet rejoins within the grace time.
        salon.close()
        salon = tablet("tab-salon", "Salon")
        // A rebuilt call means the tablet sees the caregiver again and the view model holds a
        // different session object.
        until { salon.sees("aidant-marie") && viewModel.session.value.let { it != null && it !== first } }
        waitFor("En appel avec Salon")

        // It does not come back.
        server.dropRoom("tab-salon")
        // This time nothing rejoins, so once the grace time passes on the advanced clock the
        // interrupted screen offers going home or calling again.
        salon.close()
        waitFor("Appel interrompu")
        waitFor("Retour à l'accueil")
        // Calling again starts a new wait for the tablet, and ending that wait returns home.
        tap("\uD83D\uDCDE Rappeler Salon")
        waitFor("En attente de la tablette…")
        tap("\uD83D\uDCDE")
        waitFor("Bonjour Marie Martin")
    }

    @Test
    fun aColleagueAnswersDeclinesOrDoesNotAnswer() {
        val paul = api("paul")
        // Polls until the colleague account has a push, and requires exactly one push at that
        // moment.
        fun ring(): Map<String, String> {
            var pushes = emptyList<Map<String, String>>()
            until { pushes = server.pushes("paul"); pushes.isNotEmpty() }
            return pushes.single()
        }
        signIn("marie", "marie-mdp")
        waitFor("Appeler Paul Martin")
        tap("Appeler Paul Martin")
        waitFor("Ça sonne…")
        val answered = ring()
        // The ring push names the caller and a room made of call- followed by the call id.
        assertEquals(listOf("call", "Marie Martin", "call-${answered["callId"]}"), listOf(answered["type"], answered["caller"], answered["room"]))
        val callee = CallSession(context).also { others += it }
        // The colleague answers by joining that room with a token issued for it.
        runBlocking { callee.connect(paul.livekitUrl, paul.token(answered.getValue("room"))) }
        waitFor("En appel avec Paul Martin")
        tap("\uD83D\uDCDE")
        waitFor("Bonjour Marie Martin")
        until { callee.state.value.peerSaidBye }
        // After the caregiver hangs up, the colleague's side gets the goodbye and the server
        // records the call as ended.
        assertEquals("ended", runBlocking { paul.callStatus(answered.getValue("callId")) })

        tap("Appeler Paul Martin")
        // A decline made through the colleague's API shows the refusal on the caller's screen.
        runBlocking { paul.declineCall(ring().getValue("callId")) }
        waitFor("Paul Martin a refusé l'appel")

        // Unanswered, the call is cancelled on the server, which tells Paul's phone.
        tap("Appeler Paul Martin")
        // The call is left unanswered until the ring timeout runs out on the advanced clock; the
        // last push to the colleague is then a cancel, and the call's status is cancelled.
        waitFor("Paul Martin ne répond pas")
        val cancel = server.pushes("paul").last()
        assertEquals("cancel", cancel["type"])
        assertEquals("cancelled", runBlocking { api("marie").callStatus(cancel.getValue("callId")) })
    }

    @Test
    fun anIncomingCallIsCancelledAnsweredOrDeclined() {
        signIn("paul", "paul-mdp")
        val marie = api("marie")

        // Each call is started from the calling account's API, so in this test the test code plays
        // the caller and the signed-in account receives the calls.
        val cancelled = runBlocking { marie.startCall("paul") }
        openIncoming(cancelled.callId!!)
        // The cancel is made on the server first, and its push is then delivered to end the
        // ringing screen.
        runBlocking { marie.cancelCall(cancelled.callId!!) }
        deliver("paul")
        waitFor("Marie Martin a raccroché")

        // Answered: both sides see each other, until Marie hangs up.
        val answered = runBlocking { marie.startCall("paul") }
        val caller = CallSession(context).also { others += it }
        // The caller joins and turns its media on before the incoming screen opens.
        runBlocking { caller.connect(marie.livekitUrl, answered.token); caller.setMedia(true) }
        openIncoming(answered.callId!!)
        tap("\uD83D\uDCDE")
        waitFor("En appel avec Marie Martin")
        until { caller.sees("aidant-paul") }
        // Answering marks the call as answered on the server.
        assertEquals("answered", runBlocking { marie.callStatus(answered.callId!!) })
        // A goodbye followed by closing the session ends the call on the receiving screen.
        runBlocking { caller.sendBye() }
        caller.close()
        waitFor("Appel terminé")

        val declined = runBlocking { marie.startCall("paul") }
        openIncoming(declined.callId!!)
        // Declining returns home; the server status is polled until it reads declined.
        tap("✕")
        waitFor("Bonjour Paul Martin")
        until { runBlocking { marie.callStatus(declined.callId!!) } == "declined" }
    }

    @Test
    fun theWaitingRoomKnowsWhoIsThereUntilSignOut() {
        val paul = api("paul")
        fun waiting(api: ApiClient) = runBlocking { api.waitingRoom() }.waiting.map { it.displayName }
        signIn("marie", "marie-mdp")
        // Signing in places the caregiver in the waiting room as the colleague's API reports it.
        until { "Marie Martin" in waiting(paul) }
        // A ping from the colleague puts them in the waiting-room line shown on the caregiver's
        // home screen.
        runBlocking { paul.waitingRoomPing(false) }
        waitFor("En salle d'attente : Paul Martin")
        // Paul signs out: he is gone from Marie's home at her next refresh.
        runBlocking { paul.waitingRoomLeave() }
        // This is polled because the departure appears only after the home screen refreshes.
        until { !shown("En salle d'attente") }
        tap("Réglages")
        // After sign-out, the caregiver disappears from the colleague's waiting-room list.
        tap("Se déconnecter")
        until { "Marie Martin" !in waiting(paul) }
    }

    private companion object {
        /**
         * Real-time limit, in milliseconds, for until.
         */
        const val TIMEOUT = 30_000L
    }
}
