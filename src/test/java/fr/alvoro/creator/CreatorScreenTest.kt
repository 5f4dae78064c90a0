/*
 * Logs in to the server stub and drives CreatorScreen against the box stub through a CreatorApi
 * holding that token. Each edit is checked by reading the box's plan back through the same API.
 * One test adds and removes a task and watches the plan's revision. The other stops the box, saves
 * an event that UnsentVault keeps, restarts the box on the same port and checks that a refresh
 * sends the event.
 */
package fr.alvoro.creator

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import fr.alvoro.core.JsonHttp
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.BoxStub
import stubs.HaaServerStub

/** The creator over the box stand-in: what it publishes is what the tablets sync next. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1400dp")
class CreatorScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: HaaServerStub
    private lateinit var box: BoxStub
    private lateinit var api: CreatorApi

    @Before
    fun start() {
        server = HaaServerStub.start()
        box = BoxStub.start(server)
        // The token comes from the server's login and is then used with the box's address.
        val session = runBlocking {
            JsonHttp(server.url, null).request("POST", "/auth/login", JSONObject().put("login", "paul").put("password", "paul-mdp"))
        } as JSONObject
        api = CreatorApi(box.url, session.getString("token"))
    }

    @After
    fun stop() {
        box.stop()
        server.stop()
    }

    /** Shows [content] in an activity of its own (the app's manifest declares none for tests). */
    private fun show(content: @Composable () -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)
    }

    /**
     * Fetches the plan from the box on each call, so waits built on it see a change as soon as the
     * box has it.
     */
    private fun titles(type: String) = runBlocking { api.plan() }.getJSONArray(type)
        .let { a -> List(a.length()) { a.getJSONObject(it).getString("title") } }

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun type(label: String, text: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)

    @Test
    fun addedTaskReachesTheSyncedPlanAndRemovalTakesItAway() {
        var closed = false
        show { CreatorScreen(api, { closed = true }) }
        waitFor("Promenade")
        // Read before the edit, to check that one save raises the revision by exactly one.
        val revision = runBlocking { api.plan() }.getLong("revision")

        compose.onNodeWithText("Ajouter une tâche").performClick()
        type("Titre", "Arroser les plantes")
        type("Heure (HH:MM)", "9:15")
        type("Question (oui ou non)", "As-tu arrosé les plantes ?")
        compose.onNodeWithText("Enregistrer").performClick()
        compose.waitUntil(10_000) { "Arroser les plantes" in titles("tasks") }
        val plan = runBlocking { api.plan() }
        val task = plan.getJSONArray("tasks").let { a -> List(a.length()) { a.getJSONObject(it) } }
            .first { it.getString("title") == "Arroser les plantes" }
        // The typed 9:15 is stored zero-padded as 09:15.
        assertEquals("09:15", task.getJSONObject("schedule").getString("time"))
        assertEquals("As-tu arrosé les plantes ?", task.getJSONObject("content").getString("questionText"))
        assertEquals(revision + 1, plan.getLong("revision"))

        // The new task must be listed before it can be tapped; the tap is what brings up
        // Supprimer.
        waitFor("Arroser les plantes")
        compose.onNodeWithText("Arroser les plantes").performClick()
        compose.onNodeWithText("Supprimer").performClick()
        compose.waitUntil(10_000) { "Arroser les plantes" !in titles("tasks") }
        assertTrue("Promenade" in titles("tasks"))

        compose.onNodeWithText("Fermer").performClick()
        assertTrue(closed)
    }

    @Test
    fun changeMadeWhileTheBoxIsDownIsKeptThenPublished() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Keeps unsent changes for this household and login.
        val keeper = UnsentVault.keeper(context, box.householdId, "paul")
        show { CreatorScreen(api, {}, keeper, CreatorTab.EVENTS) }
        waitFor("Coiffeur")
        // The box must come back on the same port, because api was built with its URL.
        val port = box.url.substringAfterLast(':').toInt()
        box.stop()

        compose.onNodeWithText("Ajouter un événement").performClick()
        type("Titre", "Visite de l'infirmière")
        type("Date (AAAA-MM-JJ)", LocalDate.now().plusDays(1).toString())
        compose.onNodeWithText("Enregistrer").performClick()
        waitFor("pas encore envoyé")
        // A second keeper for the same household and login sees the change, so the change was
        // stored and not only held by the screen.
        assertEquals(1, UnsentVault.keeper(context, box.householdId, "paul").pending().size)

        box = BoxStub.start(server, port = port)
        // This refresh tap is followed by the wait for the unsent marker to go.
        compose.onNodeWithText("Actualiser").performClick()
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText("pas encore envoyé", substring = true)).fetchSemanticsNodes().isEmpty()
        }
        assertTrue(keeper.pending().isEmpty())
        assertTrue("Visite de l'infirmière" in titles("events"))
    }
}
