/*
 * Checks three rules beneath the tablet's jobs against a configured setup. Darkness thresholds
 * stay consistent through saved settings, and media files with wrong or extra bytes are fetched
 * again. Intervention start, check and end reach the box's configured address. Each test builds
 * the tablet's classes by hand and talks to the running box directly.
 */
package fr.alvoro.tablet

import android.os.Looper
import fr.alvoro.core.ApiClient
import fr.alvoro.core.JsonHttp
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules mended under the tablet's jobs: darkness thresholds, media repair, the intervention's address. */
@RunWith(RobolectricTestRunner::class)
class TabletRepairsTest {
    @get:Rule
    val stands = TabletStands(configured = true)

    /**
     * A new TabletConfig is built on every access, so each value is read back from what was saved
     * rather than from one object.
     */
    private val config get() = TabletConfig(stands.context)

    @Test
    fun resumeThresholdStaysAtOrAboveStopWhenSavedAndReloaded() {
        // Saved before the clamp: a steady 5 lx then gives one verdict, not one flip per reading.
        config.darkStopLux = 8f
        config.darkResumeLux = 3f
        // Resume 3 is saved below stop 8; at a steady 5 lx, under 8, the gate answers false every
        // time instead of flipping.
        val reloaded = LuxGate(config.darkStopLux, config.darkResumeLux)
        assertEquals(listOf(false, false, false), List(3) { reloaded.update(5f) })

        val scope = MainScope()
        val camera = CameraSensor(stands.context, config, scope, flowOf(false))
        assertEquals(8f, camera.resumeLux.value)
        // A resume of 4 under a stop of 6 is raised to 6, both in the saved config and in the
        // sensor's live value.
        camera.setThresholds(6f, 4f)
        assertEquals(6f to 6f, config.darkStopLux to config.darkResumeLux)
        assertEquals(6f, camera.resumeLux.value)
        scope.cancel()
    }

    @Test
    fun aFullLengthCorruptOrOverlongMediaIsDownloadedAgain() = runBlocking {
        val client = BoxClient(stands.box.url, config.tabletToken)
        // Syncing with null must give a Changed result here, and its body is the plan parsed
        // below.
        val body = (client.sync(null) as SyncResult.Changed).body
        val plan = Plan.parse(body, "Europe/Paris", PlanSettings())
        val cache = MediaCache(stands.context)
        assertEquals(emptyList<String>(), cache.ensure(plan, client))
        val media = plan.media.first()
        // The box answers a range from the file's end with 416.
        for (length in listOf(media.size, media.size + 5)) {
            // The file is filled with zeros, first at exactly the expected size, then five bytes
            // over; a new cache must repair both and leave a valid file.
            cache.file(media.id).writeBytes(ByteArray(length.toInt()))
            assertEquals(emptyList<String>(), MediaCache(stands.context).ensure(plan, client))
            assertTrue(MediaCache(stands.context).isValid(media))
        }
    }

    @Test
    fun heartbeatAndEndReachTheConfiguredBoxWhenNoneAnsweredYet() = runBlocking {
        // Not started: no live client and no last box that answered, only the configured address.
        val vm = TabletViewModel(stands.context)
        val session = ApiClient(stands.server.url).login("paul", "paul-mdp")
        vm.startIntervention(session)
        assertTrue(vm.interventionActivity())
        JsonHttp(stands.box.url, stands.marie()).request("DELETE", "/intervention?tabletId=${stands.tabletId}")
        assertFalse(vm.interventionActivity())

        vm.startIntervention(session)
        vm.endIntervention()
        // The end is polled for up to 10 s, idling the main looper every 50 ms so that work queued
        // on the main thread can run.
        val until = System.currentTimeMillis() + 10_000
        while (stands.box.interventionActive(stands.tabletId) == true && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // A null answer would also end the loop, so the final check insists on false.
        assertEquals(false, stands.box.interventionActive(stands.tabletId))
    }
}
