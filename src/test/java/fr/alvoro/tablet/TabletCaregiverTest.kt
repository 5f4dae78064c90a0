/*
 * Runs MainActivity on a configured tablet with the server and box stubs from TabletStands, and
 * takes a caregiver through the login form to the home screen and its areas. Each test then
 * changes what the tablet can reach or what it holds. It may stop the server or box, set the box
 * state, age a cached login, make the app device owner or publish a newer app. It then waits for
 * the screen, the stubs or the system services to show the result.
 */
package fr.alvoro.tablet

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import fr.alvoro.core.ApiClient
import fr.alvoro.core.CacheCheck
import fr.alvoro.core.JsonHttp
import fr.alvoro.core.OfflineLogins
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A configured tablet, from MainActivity: a caregiver's login, home, creator space, menu, kiosk and update. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class TabletCaregiverTest {
    private val stands = TabletStands(configured = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * TabletStands is the outer rule, so its stubs and configuration exist before the activity
     * launches and outlive it.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stands).around(compose)

    /**
     * A getter, so each read asks the provider of the current activity and gets that activity's
     * own view model.
     */
    private val vm get() = ViewModelProvider(compose.activity)[TabletViewModel::class.java]
    private val owner get() = ComponentName(stands.context, KioskAdminReceiver::class.java)

    /** Taps the text, scrolled into view when it lies in a scrolling column. */
    private fun tap(text: String) {
        compose.waitText(text)
        // performScrollTo fails outside a scrolling container, and runCatching lets the click go
        // ahead anyway.
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }

    /** 🏠, then the form filled with [login] and [password]. */
    private fun login(login: String, password: String) {
        tap("🏠")
        compose.onNodeWithText("Identifiant").performTextReplacement(login)
        compose.onNodeWithText("Mot de passe").performTextReplacement(password)
        tap("Se connecter")
    }

    /** The caregiver home of [name], once logged in. */
    private fun home(login: String, name: String) {
        // Passwords follow the stub's pattern of the login followed by -mdp.
        login(login, "$login-mdp")
        compose.waitText("Bonjour $name")
    }

    private fun leaveHome() {
        tap("Revenir au mode senior")
        compose.waitText("🏠")
    }

    @Test
    fun aCaregiverReachesTheHomeAndItsAreasAnotherAccountIsRefused() {
        // This account exists but lacks the caregiver role, so the form stays open with its
        // message until Annuler.
        login("ines", "ines-mdp")
        compose.waitText("Ce compte n'a pas le rôle aidant.")
        tap("Annuler")
        home("marie", "Marie Martin")
        // The household's tablets with their state, the box, the colleagues; no call from a tablet.
        compose.waitText("Boîtier : en service")
        compose.waitText("Paul Martin")
        compose.waitText("Salon")
        assertTrue(compose.texts().none { it.startsWith("Appeler") })
        for ((area, close) in listOf(
            "Agendas" to "Fermer", "Capteurs & actions" to "Fermer", "Médias" to "Retour",
            "Historique" to "Retour", "Réglages" to "Retour", "Mon boîtier" to "Retour",
        )) {
            // Each area is opened and then closed with its own label; Mode tablette showing again
            // proves the home is back.
            tap(area)
            tap(close)
            compose.waitText("Mode tablette")
        }
        tap("Mode tablette")
        tap("📋 État et diagnostic")
        // The diagnostic names the source that let the caregiver in, here the server.
        compose.waitText("Connexion de l'aidant : serveur")
        tap("Tester le serveur")
        compose.waitText("Serveur : ✅ répond")
        tap("Tester le boîtier")
        compose.waitText("Boîtier : ✅ répond")
        tap("← Retour")
        tap("← Retour")

        // Accepting a box reset and changing the password go to the server.
        stands.server.setBoxState("h1", "quarantine")
        // The box was set to quarantine on the server, so Mon boîtier asks the caregiver to accept
        // its reset.
        tap("Mon boîtier")
        compose.waitText("Accepter la réinitialisation")
        compose.onNodeWithText("Ton mot de passe").performTextReplacement("marie-mdp")
        tap("Accepter la réinitialisation")
        compose.waitText("Réinitialisation acceptée.")
        compose.waitText("Boîtier : en service")
        tap("Retour")
        tap("Réglages")
        compose.onNodeWithText("Mot de passe actuel").performTextReplacement("marie-mdp")
        compose.onNodeWithText("Nouveau mot de passe").performTextReplacement("marie-nouveau")
        tap("Changer le mot de passe")
        compose.waitText("Mot de passe changé.")
        // Logs in on the server's API with the new password.
        runBlocking { ApiClient(stands.server.url).login("marie", "marie-nouveau") }
        tap("Retour")
        leaveHome()
    }

    @Test
    fun withoutTheServerTheBoxLetsInThenWithoutEitherTheTabletsCache() {
        stands.server.stop()
        // With the server stopped, the login goes through the box, as the diagnostic below
        // reports.
        home("paul", "Paul Martin")
        tap("Mode tablette")
        tap("📋 État et diagnostic")
        compose.waitText("Connexion de l'aidant : boîtier (serveur injoignable)")
        tap("← Retour")
        tap("← Retour")
        leaveHome()

        stands.box.stop()
        home("paul", "Paul Martin")
        // With both down, six areas of the home show the unavailable notice.
        compose.onAllNodesWithText("Indisponible : serveur et boîtier injoignables.").assertCountEquals(6)
        leaveHome()

        // Past offlineDays (7), the login kept on the tablet opens nothing.
        val cache = OfflineLogins(stands.context)
        // Allowed because the offline login just made was stored; its account is reused for the
        // aged entry.
        val account = (cache.inspect("paul", "paul-mdp", 7) as CacheCheck.Allowed).account
        // Stored 8 days ago (86,400,000 ms per day), past the 7-day limit.
        cache.put("paul", "paul-mdp", account, now = System.currentTimeMillis() - 8 * 86_400_000L)
        login("paul", "paul-mdp")
        compose.waitText("La connexion de « paul » enregistrée sur cette tablette a expiré (plus de 7 jours).")
    }

    @Test
    fun theCreatorSpaceSuspendsEscalationUntilLeftOrEndedByTheBox() {
        // The command link must be up before the box sends its notice below.
        compose.waitFor("le lien de commandes") { vm.status.value.mqtt }
        home("paul", "Paul Martin")
        tap("Créateur")
        compose.waitText("🛡 Escalade suspendue")
        compose.waitFor("l'intervention sur le boîtier") { stands.box.interventionActive(stands.tabletId) == true }
        // A notice sent by the box while the creator space is open appears as a banner.
        stands.box.command(stands.tabletId, "notice", JSONObject().put("title", "Médicaments").put("question", "Pris ?"))
        compose.waitText("🔔 Médicaments")
        // With popups off, the banner goes.
        compose.onNode(isToggleable()).performClick()
        compose.waitFor("le bandeau masqué") { compose.texts().none { "🔔" in it } }
        tap("Fermer")
        compose.waitText("Mode tablette")
        // Leaving with Fermer ends the intervention on the box.
        compose.waitFor("la fin de l'intervention") { stands.box.interventionActive(stands.tabletId) == false }

        tap("Créateur")
        compose.waitFor("une nouvelle intervention") { stands.box.interventionActive(stands.tabletId) == true }
        // The box ends it: the heartbeat, 30 s later on the wall clock, is answered 410.
        runBlocking { JsonHttp(stands.box.url, stands.marie()).request("DELETE", "/intervention?tabletId=${stands.tabletId}") }
        // Each round lets half a second of real time pass and moves the compose clock 10 s, so
        // timers on either clock can fire; the wait allows up to 90 s.
        compose.waitFor("le retour à l'accueil", timeoutMs = 90_000) {
            Thread.sleep(500)
            compose.mainClock.advanceTimeBy(10_000)
            compose.texts().any { "Le boîtier a mis fin à l'intervention" in it }
        }
        compose.onNodeWithText("Mode tablette").assertExists()
    }

    @Test
    fun renamingTheTabletFromTheMenuRegistersItsNewName() {
        // Renaming is the server's "settings" right, which paul lacks.
        home("marie", "Marie Martin")
        tap("Mode tablette")
        tap("📡 Réseau et pièce")
        compose.onNodeWithText("Nom de la pièce").performTextReplacement("Véranda")
        tap("Renommer la tablette")
        compose.waitText("Pièce renommée : Véranda")
        val labels = runBlocking { ApiClient(stands.server.url, stands.marie()).tablets().map { it.label } }
        assertTrue(labels.toString(), "Véranda" in labels)
        assertEquals("Véranda", TabletConfig(stands.context).label)
    }

    @Test
    fun theKioskLocksTheScreenAndLocksItAgainAfterASystemScreen() {
        val policy = stands.context.getSystemService(DevicePolicyManager::class.java)!!
        // Device ownership is what the kiosk screen reports below and what the lock needs here.
        shadowOf(policy).setDeviceOwner(owner)
        home("paul", "Paul Martin")
        tap("Mode tablette")
        tap("🔐 Autorisations et kiosque")
        compose.waitText("Kiosque : Appareil géré (propriétaire de l'appareil)")
        compose.onNode(isToggleable()).performClick()
        compose.waitFor("l'écran verrouillé") { Kiosk.isLocked(stands.context) }
        // Only the app's own package may run in lock task mode.
        assertEquals(listOf(stands.context.packageName), policy.getLockTaskPackages(owner).toList())

        // A system screen unlocks it; back in the app, it locks again.
        tap("Autoriser l'affichage par-dessus")
        // Opening the overlay settings leaves the kiosk unlocked.
        compose.waitFor("les réglages du système") {
            shadowOf(stands.context).nextStartedActivity?.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION
        }
        assertTrue(!Kiosk.isLocked(stands.context))
        // STARTED then RESUMED plays the return from the system screen, and resuming locks the
        // screen again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(Kiosk.isLocked(stands.context))

        compose.onNode(isToggleable()).performClick()
        compose.waitFor("l'écran libéré") { !Kiosk.isLocked(stands.context) }
        // Turning the kiosk off also clears the stored setting.
        assertTrue(!TabletConfig(stands.context).kioskEnabled)
    }

    @Test
    fun anAnnouncedUpdateGoesToTheInstallerOrSilentlyInOnAnIdleManagedTablet() {
        val app = stands.context
        val installed = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
        val apk = "APK de démonstration".toByteArray()
        // Published one version code above the installed one, so the tablet sees an update.
        stands.server.publishApp(installed + 1, "0.9.0", apk)
        // Allows the app to request installs, so the update goes to the system installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        home("paul", "Paul Martin")
        tap("Réglages")
        tap("Mettre à jour l'application")
        var shown: Intent? = null
        compose.waitFor("l'installateur du système") {
            // Drains started activities until one with ACTION_VIEW appears; once found it is kept,
            // so later rounds don't overwrite it.
            shown = shown ?: generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            shown != null
        }
        // The installer gets a content URI for the downloaded file, and the file holds exactly the
        // published bytes.
        assertEquals("content://fr.alvoro.app.files/updates/haa.apk", shown!!.data.toString())
        assertArrayEquals(apk, java.io.File(app.cacheDir, "updates/haa.apk").readBytes())
        tap("Retour")
        leaveHome()

        // Device owner, the tablet installs by itself at its first check (2 min) when no task is
        // due within 15 min: the box's plan is emptied first, as the creator would.
        compose.waitFor("le plan") { vm.plan.value.task("t-promenade") != null }
        // The plan has loaded, so these deletes cover every task it holds.
        runBlocking {
            vm.plan.value.tasks.forEach {
                JsonHttp(stands.box.url, stands.marie()).request(
                    "POST", "/plan/changes", JSONObject().put("op", "delete").put("type", "task").put("id", it.id),
                )
            }
        }
        compose.waitFor("le plan vide") { vm.plan.value.tasks.isEmpty() }
        // Device owner is set only now, after the manual update went through the installer.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(owner)
        // 120,000 ms is the 2 minutes before the first check.
        advance(120_000)
        // An open package installer session shows that the silent install has started.
        compose.waitFor("l'installation silencieuse") { app.packageManager.packageInstaller.allSessions.isNotEmpty() }
    }
}
