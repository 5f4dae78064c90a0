/*
 * Drives the caregiver app through MainActivity under Robolectric, one scenario per test, against
 * the server and box that AidantStands provides. The RuleChain starts AidantStands before the
 * Compose rule launches the activity, so each test begins on a newly launched activity that talks
 * to those endpoints. Helpers find on-screen text by substring, type into fields found by their
 * label, and poll with a 15 s limit. Server-side results are then checked through ApiClient, using
 * the session stored in AppPrefs. FCM pushes are fed straight to AppFirebaseService, and their
 * notifications are inspected through Robolectric's NotificationManager shadow.
 */
package fr.alvoro.aidant

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import fr.alvoro.core.ApiClient
import fr.alvoro.core.AppPrefs
import fr.alvoro.core.AppRole
import fr.alvoro.core.PairingPoll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The caregiver app from MainActivity, over the server and box stand-ins: one test a job. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class AidantAppTest {
    /**
     * AidantStands heads the RuleChain as a JUnit rule and exposes the server and box used below;
     * both are read through getters rather than copied when the test class is built.
     */
    private val stubs = AidantStands()
    private val server get() = stubs.server
    private val box get() = stubs.box
    /**
     * A new AppPrefs is built on every access, over the same application context the activity
     * uses.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val prefs get() = AppPrefs(context)

    val ui = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stubs).around(ui)

    /**
     * Returns false instead of failing when nothing matches, so it works both as a polling
     * condition and as a negative check; substring matching lets part of a longer text match.
     */
    private fun shown(text: String) = ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = ui.waitUntil(TIMEOUT) { shown(text) }

    /**
     * Clears the field, then finds it again by its label to type, so a value left from an earlier
     * step is replaced rather than appended to.
     */
    private fun type(label: String, value: String) = ui.onNodeWithText(label).performTextClearance().also {
        ui.onNodeWithText(label).performTextInput(value)
    }

    private fun tap(text: String) = ui.onNodeWithText(text).performClick()

    private fun signIn(login: String, password: String) {
        type("Identifiant", login)
        type("Mot de passe", password)
        tap("Se connecter")
    }

    /**
     * Throws a null-pointer exception unless a sign-in has stored a session; it queries the server
     * as the signed-in account, using that session's token.
     */
    private fun api() = ApiClient(server.url, prefs.session!!.token)

    /** An FCM data message, delivered to the service as Android would. */
    private fun push(vararg data: Pair<String, String>) = Robolectric.buildService(AppFirebaseService::class.java).create().get()
        .onMessageReceived(RemoteMessage.Builder("haa@fcm").setData(mapOf(*data)).build())

    @Test
    fun signInReachesHomeKeepsTheTypedServerAndRefusesOtherAccounts() {
        // With no server address known, the form asks for it.
        prefs.serverUrl = ""
        // The activity is recreated so the form is built again after the preference was changed
        // under the running activity.
        ui.activityRule.scenario.recreate()
        // An http address produces the https message.
        type("Adresse du serveur", server.url.replace("https", "http"))
        type("Identifiant", "ines")
        type("Mot de passe", "ines-mdp")
        tap("Se connecter")
        waitFor("L'adresse du serveur doit commencer par https://")
        type("Adresse du serveur", server.url)
        tap("Se connecter")
        // A valid address with an account that is not a caregiver's is refused, and no session is
        // stored, as the next line checks.
        waitFor("Ce compte n'est pas un compte d'aidant.")
        assertNull(prefs.session)
        type("Identifiant", "marie")
        type("Mot de passe", "faux")
        tap("Se connecter")
        waitFor("Identifiant ou mot de passe incorrect.")
        type("Mot de passe", "marie-mdp")
        tap("Se connecter")
        waitFor("Bonjour Marie Martin")
        // After a successful sign-in, the typed address and the login are found in the
        // preferences.
        assertEquals(server.url, prefs.serverUrl)
        assertEquals("marie", prefs.lastLogin)
        // The role is polled rather than asserted at once, so it may be stored a little after the
        // greeting appears.
        ui.waitUntil(TIMEOUT) { prefs.role == AppRole.AIDANT }
    }

    @Test
    fun forgottenPasswordIsPassedToThePrincipal() {
        tap("Mot de passe oublié")
        // With the login field empty, a prompt asks for the login first; OK closes it so the login
        // can be typed.
        waitFor("Saisis d'abord ton identifiant")
        tap("OK")
        type("Identifiant", "paul")
        tap("Mot de passe oublié")
        waitFor("Ta demande est transmise au compte principal")
        // The request is checked from the principal account's side: a new login gives a token that
        // lists pending password requests, and the list must hold exactly the one account that
        // asked.
        val principal = runBlocking { ApiClient(server.url).login("marie", "marie-mdp") }
        assertEquals(listOf("Paul Martin"), runBlocking { ApiClient(server.url, principal.token).passwordRequests() }.map { it.displayName })
    }

    @Test
    fun invitationCreatesTheAccountAndSignsIn() {
        tap("J'ai un code d'invitation")
        type("Code d'invitation", "FAUX")
        type("Identifiant", "zoe")
        type("Nom affiché", "Zoé Martin")
        type("Mot de passe", "zoe-mdp")
        type("E-mail", "zoe@example.org")
        tap("Activer")
        // An unknown code fails first while the other fields stay filled, so only the code is
        // retyped before activating again.
        waitFor("Code d'invitation inconnu ou déjà utilisé.")
        type("Code d'invitation", "INVIT-H1")
        tap("Activer")
        waitFor("Bonjour Zoé Martin")
        assertEquals("zoe", prefs.lastLogin)
        // The new account is signed in and belongs to the household the valid code was issued for.
        assertEquals("h1", prefs.session!!.account.householdId)
    }

    @Test
    fun forcedPasswordChangeComesBeforeHome() {
        signIn("lucie", "provisoire")
        // A provisional password leads to the change screen instead of home.
        waitFor("Choisis un nouveau mot de passe")
        type("Mot de passe actuel", "provisoire")
        type("Nouveau mot de passe", "lucie-neuf")
        tap("Changer le mot de passe")
        waitFor("Bonjour Lucie Martin")
        assertFalse(prefs.session!!.account.mustChangePassword)
        // The test ends with a login that uses the new password; nothing is checked beyond that
        // call returning.
        runBlocking { ApiClient(server.url).login("lucie", "lucie-neuf") }
    }

    @Test
    fun dashboardShowsTheHouseholdAndDismissesAnAlert() {
        signIn("marie", "marie-mdp")
        // The seeded household shows an inactivity alert and a call button for each tablet and
        // each other member, but none for the signed-in account itself.
        waitFor("Aucun mouvement depuis 3 h")
        waitFor("Appeler Salon")
        waitFor("Appeler Chambre")
        waitFor("Appeler Paul Martin")
        assertFalse(shown("Appeler Marie Martin"))
        tap("Écarter")
        // Dismissal is checked twice: the alert leaves the screen, and then the server's overview
        // for the same account has no alerts left.
        ui.waitUntil(TIMEOUT) { !shown("Aucun mouvement") }
        ui.waitUntil(TIMEOUT) { runBlocking { api().alertsOverview().alerts.isEmpty() } }
    }

    @Test
    fun theAreasOnTheBoxOpenAndCloseBackToHome() {
        // Presence is set before sign-in, so the first read from the box already reports someone
        // there.
        box.setPresent("tab-salon", true)
        signIn("paul", "paul-mdp")
        // Presence comes from the box, found through the server's address of it and then kept.
        waitFor("hors ligne · quelqu'un est là")
        // The box address learned during that read is saved in the preferences.
        assertEquals(box.url, prefs.boxUrl)
        // Each area is opened, checked for one seeded item and closed; history and media close
        // with Retour instead of Fermer, and the greeting at the end shows that home is displayed
        // again.
        tap("Créateur")
        waitFor("Promenade")
        tap("Fermer")
        tap("Agendas")
        waitFor("Coiffeur")
        tap("Fermer")
        tap("Capteurs & actions")
        waitFor("Présence vue par la box")
        tap("Fermer")
        tap("Historique")
        waitFor("Répondu « oui » à la relance")
        tap("Retour")
        tap("Médias")
        waitFor("m-gym (video)")
        tap("Aperçu de m-gym")
        tap("Retour")
        waitFor("Bonjour Paul Martin")
    }

    @Test
    fun aTabletIsAddedByTheCodeItShows() {
        // The pairing ticket is opened as a tablet would open it, before the caregiver signs in;
        // its display code, request id and secret are used below.
        val ticket = runBlocking { ApiClient(server.url).pairingStart("tab-bureau", "Bureau") }
        signIn("marie", "marie-mdp")
        waitFor("Bonjour Marie Martin")
        // A wrong code is tried first and gives the unknown-or-expired message.
        type("Code affiché par la tablette", "1")
        tap("Ajouter une tablette")
        waitFor("Code inconnu ou expiré.")
        type("Code affiché par la tablette", ticket.codeDisplay)
        tap("Ajouter une tablette")
        waitFor("Tablette « Bureau » ajoutée.")
        // Polling with the ticket's own id and secret shows that the server approved the pairing,
        // and the new tablet then gets a call button at home.
        assertTrue(runBlocking { ApiClient(server.url).pairingPoll(ticket.requestId, ticket.secret) } is PairingPoll.Approved)
        waitFor("Appeler Bureau")
    }

    @Test
    fun myBoxAcceptsTheResetThenReleasesTheBox() {
        // The state is set before sign-in so the quarantine state is loaded with the first home
        // screen.
        server.setBoxState("h1", "quarantine")
        signIn("marie", "marie-mdp")
        // A box in quarantine opens its screen on its own.
        waitFor("Accepter la réinitialisation")
        // Both box actions ask for the account password; a wrong one is refused before the reset
        // is accepted.
        type("Ton mot de passe", "faux")
        tap("Accepter la réinitialisation")
        waitFor("Mot de passe incorrect.")
        type("Ton mot de passe", "marie-mdp")
        tap("Accepter la réinitialisation")
        waitFor("Boîtier : en service")
        type("Ton mot de passe", "marie-mdp")
        tap("Libérer le boîtier")
        waitFor("Boîtier : aucun boîtier")
        // After the release, the server reports the box state as none for this household.
        assertEquals("none", runBlocking { api().householdBox() }.state)
    }

    @Test
    fun maintenanceRequestIsGranted() {
        signIn("marie", "marie-mdp")
        // The seeded pending maintenance request appears at home; granting it changes the banner,
        // and the server marks the single session as granted.
        waitFor("Inès Installatrice demande à intervenir")
        tap("Accorder")
        waitFor("Intervention en cours : Inès Installatrice")
        assertEquals("granted", runBlocking { api().householdMaintenance() }.sessions.single().status)
        // Ended elsewhere: the maintenance push has the home reload it.
        runBlocking { api().endMaintenance("maint-seed-1") }
        push("type" to "maintenance", "id" to "maint-seed-1", "installer" to "Inès Installatrice")
        ui.waitUntil(TIMEOUT) { !shown("Intervention en cours") }
    }

    @Test
    fun anExpiredSessionSignsOutWithItsReason() {
        signIn("paul", "paul-mdp")
        waitFor("Bonjour Paul Martin")
        // Only the token is replaced and the rest of the stored session stays, so the sign-out has
        // to come from the server's answer to that token.
        prefs.session = prefs.session!!.copy(token = "expire")
        // Back to the foreground, the home refreshes and meets the server's 401.
        ui.activityRule.scenario.recreate()
        waitFor("Connexion expirée, reconnecte-toi.")
        // The stored session is cleared, and the reason message is shown.
        assertNull(prefs.session)
    }

    @Test
    fun passwordIsChangedFromTheSettings() {
        signIn("marie", "marie-mdp")
        // The test waits for the settings entry before tapping it, since the home screen appears
        // only after sign-in completes.
        waitFor("Réglages")
        tap("Réglages")
        type("Mot de passe actuel", "faux")
        type("Nouveau mot de passe", "marie-neuf")
        tap("Changer le mot de passe")
        // A wrong current password is refused, and the new password already typed is kept for the
        // retry.
        waitFor("Mot de passe actuel incorrect.")
        type("Mot de passe actuel", "marie-mdp")
        tap("Changer le mot de passe")
        waitFor("Mot de passe changé.")
        runBlocking { ApiClient(server.url).login("marie", "marie-neuf") }
    }

    @Test
    fun signOutReturnsToTheLoginAndForgetsTheSession() {
        signIn("paul", "paul-mdp")
        waitFor("Réglages")
        tap("Réglages")
        // Signing out clears the stored session and returns to the login form.
        tap("Se déconnecter")
        waitFor("Se connecter")
        assertNull(prefs.session)
    }

    @Test
    fun pushMessagesBecomeNotificationsAndACancelClosesItsCall() {
        // The shadow records each notification posted through the system manager, so it can be
        // looked up by tag and id.
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

        // This push is sent before any sign-in in this test, and it still becomes a notification.
        push("type" to "alert", "kind" to "box_down", "label" to "Salon", "room" to "tab-salon", "outageId" to "o1")
        val alert = notifications.allNotifications.single()
        assertEquals("Boîtier injoignable", alert.extras.getString(Notification.EXTRA_TITLE))
        // The alert's single action wraps an intent that asks the app to call the room named in
        // the push.
        val call = shadowOf(alert.actions.single().actionIntent).savedIntent
        assertEquals("fr.alvoro.aidant.CALL_TABLET", call.action)
        assertEquals("tab-salon", call.getStringExtra("room"))

        // An incoming call: its notification opens the call screen; only its own cancel closes it.
        prefs.session = runBlocking { ApiClient(server.url).login("marie", "marie-mdp") }
        push("type" to "call", "callId" to "c9", "caller" to "Paul Martin", "room" to "call-c9")
        // Two notifications are now present: the alert and the incoming call.
        assertEquals(2, notifications.size())
        // The call notification is tagged with its call id and uses id 1; its content intent is
        // handed to the view model as a tap on it would hand it.
        val incoming = shadowOf(notifications.getNotification("c9", 1).contentIntent).savedIntent
        // This runs on the UI thread because the view model is looked up from the activity and
        // changes what the screen shows.
        ui.runOnUiThread { ViewModelProvider(ui.activity)[AidantViewModel::class.java].handleIntent(incoming) }
        waitFor("Décrocher")
        // A cancel for another call id is ignored: after idling, the answer button is still shown.
        push("type" to "cancel", "callId" to "c8")
        ui.waitForIdle()
        assertTrue(shown("Décrocher"))
        push("type" to "cancel", "callId" to "c9")
        waitFor("Paul Martin a raccroché")
        // The cancel for this call removes one notification, which leaves one.
        assertEquals(1, notifications.size())
    }

    private companion object {
        /**
         * Limit in milliseconds for every waitUntil in this class.
         */
        const val TIMEOUT = 15_000L
    }
}
