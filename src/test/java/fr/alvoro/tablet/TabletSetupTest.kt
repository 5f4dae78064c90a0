/*
 * Runs MainActivity on an unconfigured tablet through both ways of setting it up. One path signs
 * in with an account and picks a household. The other shows a pairing code that the server
 * approves. Fields are found by their label and filled by replacing their text. Both paths must
 * end on the idle screen, with the tablet's label followed by its status.
 */
package fr.alvoro.tablet

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import fr.alvoro.core.ApiClient
import fr.alvoro.core.AppPrefs
import fr.alvoro.core.AppRole
import fr.alvoro.core.JsonHttp
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A new tablet, from MainActivity, set up by account or by pairing, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class TabletSetupTest {
    /**
     * With configured set to false the activity opens on setup, and the chain starts this rule
     * before the activity.
     */
    private val stands = TabletStands(configured = false)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stands).around(compose)

    /**
     * Replaces the whole text of the field found by its label.
     */
    private fun type(field: String, text: String) = compose.onNodeWithText(field).performTextReplacement(text)

    @Test
    fun firstSetupWithThePrincipalReachesTheIdleScreen() {
        // An installer picks the household; the server refuses a name that another tablet has.
        type("Identifiant", "ines")
        type("Mot de passe", "ines-mdp")
        type("Nom de la tablette", "Salon")
        compose.onNodeWithText("Configurer cette tablette").performClick()
        // A household list appears after sign-in; the test then picks a household other than the
        // one it waited for.
        compose.waitText("Maison Durand")
        compose.onNodeWithText("Maison Martin").performClick()
        compose.waitText("Ce nom est déjà utilisé par une autre tablette de la maison.")

        // The box knows another tablet under the name that the principal then chooses.
        runBlocking {
            // A second tablet is registered with the server and declared to the box under the very
            // label the next setup asks for.
            val other = ApiClient(stands.server.url, stands.marie()).registerTablet("tab-chambre", "Chambre")
            JsonHttp(stands.box.url, other).request("POST", "/tablets", JSONObject().put("id", "tab-chambre").put("label", "Cuisine"))
        }
        // Two nodes read "Retour", and the test clicks the second.
        compose.onAllNodesWithText("Retour")[1].performClick()
        type("Identifiant", "marie")
        type("Mot de passe", "marie-mdp")
        type("Nom de la tablette", "Cuisine")
        compose.onNodeWithText("Configurer cette tablette").performClick()
        // The name clash is only a warning: setup still completes, the idle header shows the label
        // and the stored role is TABLET.
        compose.waitText("Le nom « Cuisine » est déjà pris par une autre tablette. Un aidant doit renommer la tablette (bouton 🏠).")
        compose.waitText("Cuisine · ")
        assertEquals(AppRole.TABLET, AppPrefs(stands.context).role)
    }

    @Test
    fun pairingCompletesOnceApproved() {
        compose.onNodeWithText("Appairer avec un code").performClick()
        // The code shows as two groups of three digits and is sent to the server exactly as
        // displayed.
        compose.waitFor("le code de jumelage") { compose.texts().any { it.matches(Regex("\\d{3} \\d{3}")) } }
        val code = compose.texts().first { it.matches(Regex("\\d{3} \\d{3}")) }
        runBlocking { JsonHttp(stands.server.url, stands.marie()).request("POST", "/pairing/approve", JSONObject().put("code", code)) }
        // The compose clock advances one second per check, so the tablet's pending work can see
        // the approval and save its configuration.
        compose.waitFor("le jumelage") { compose.mainClock.advanceTimeBy(1_000); TabletConfig(stands.context).isConfigured }
        compose.waitText("robolectric · En attente")
    }
}
