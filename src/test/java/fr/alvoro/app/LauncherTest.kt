/*
 * Launches LauncherActivity under Robolectric and checks which side opens and whether a role is
 * stored, through the Compose nodes and the shadow application's queue of started activities.
 * Choosing a side from the chooser opens that side without keeping the choice. A stored role skips
 * the chooser, and the box choice only shows a message. BootReceiver decides from the overlay
 * permission and, after an update, from the stored role.
 */
package fr.alvoro.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import fr.alvoro.core.AppPrefs
import fr.alvoro.core.AppRole
import fr.alvoro.tablet.BootReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** The launcher: the role chooser, the kept role, and the start again after boot or update. */
@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    /**
     * This rule launches no activity: each test builds its own through launch(), and the rule only
     * finds its Compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun launch() = Robolectric.buildActivity(LauncherActivity::class.java).setup()

    /**
     * Pops the next started activity from the shadow queue, so each call sees only starts made
     * since the previous one; null when there are none.
     */
    private fun started(): String? = shadowOf(app).nextStartedActivity?.component?.className

    @Test
    fun chooserOpensEachSideAndStoresNoRole() {
        val first = launch()
        compose.onNodeWithText("Tablette — affiche le planning").performClick()
        assertEquals("fr.alvoro.tablet.MainActivity", started())
        assertTrue(first.get().isFinishing)
        // The first launcher is torn down so that, after the second launch, only one chooser's
        // texts remain for the next lookup to match.
        first.pause().stop().destroy()

        launch()
        compose.onNodeWithText("Aidant — prépare et publie").performClick()
        assertEquals("fr.alvoro.aidant.MainActivity", started())
        assertNull(AppPrefs(app).role)
    }

    @Test
    fun keptRoleOpensItsSideDirectly() {
        AppPrefs(app).role = AppRole.TABLET
        // A stored role finishes the launcher right away, before any tap.
        assertTrue(launch().get().isFinishing)
        assertEquals("fr.alvoro.tablet.MainActivity", started())
        AppPrefs(app).role = AppRole.AIDANT
        launch()
        assertEquals("fr.alvoro.aidant.MainActivity", started())
    }

    @Test
    fun boxChoiceOnlyExplainsAndStoresNothing() {
        launch()
        compose.onNodeWithText("Installer ce téléphone en boîtier").performClick()
        compose.onNodeWithText("installe le boîtier fourni par ton installateur", substring = true).assertExists()
        compose.onNodeWithText("OK").performClick()
        assertNull(started())
        assertNull(AppPrefs(app).role)
    }

    @Test
    fun bootOrUpdateOpensTheLauncherOnlyWhenItsConditionsHold() {
        // Each receive also consumes the start it caused, so the next check begins with an empty
        // queue.
        fun receive(action: String): String? {
            BootReceiver().onReceive(app, Intent(action))
            return started()
        }
        ShadowSettings.setCanDrawOverlays(false)
        // Without the overlay permission, the boot starts nothing.
        assertNull(receive(Intent.ACTION_BOOT_COMPLETED))
        ShadowSettings.setCanDrawOverlays(true)
        // No role is stored at this point, yet the boot still opens the launcher.
        assertEquals(LauncherActivity::class.java.name, receive(Intent.ACTION_BOOT_COMPLETED))
        // After an update, only a tablet comes back to the front.
        AppPrefs(app).role = AppRole.AIDANT
        assertNull(receive(Intent.ACTION_MY_PACKAGE_REPLACED))
        AppPrefs(app).role = AppRole.TABLET
        assertEquals(LauncherActivity::class.java.name, receive(Intent.ACTION_MY_PACKAGE_REPLACED))
    }
}
