/*
 * Drives a FollowPolicy with timed samples and checks which tablet it hands back, then judges call
 * states through callHealth. Each sample carries a time in milliseconds. onSample returns a tablet
 * only once that tablet has been seen without a break for stableMs. switched, switchFailed, pause
 * and resume change what later samples can return. JUnit builds a new instance for each test, so
 * each test starts from a fresh policy on tablet a.
 */
package fr.alvoro.aidant

import fr.alvoro.aidant.FollowSample.Present
import fr.alvoro.aidant.FollowSample.Unreachable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the call follows: when to move between tablets, and how a call is judged. */
class CallRulesTest {
    private val policy = FollowPolicy("a", stableMs = 5_000, retryMs = 30_000)

    @Test
    fun aTargetMustHoldForTheStableTimeAndAFailedReadingStartsTheCountAgain() {
        assertNull(policy.onSample(Present("b"), 0))
        assertNull(policy.onSample(Present("b"), 3_000))
        // Another tablet starts the count again.
        assertNull(policy.onSample(Present("c"), 4_000))
        assertNull(policy.onSample(Present("c"), 8_000))
        // 9,000 − 4,000 = 5,000 ms, exactly stableMs, so reaching the stable time is enough.
        assertEquals("c", policy.onSample(Present("c"), 9_000))
        // An unreachable reading breaks the count and marks the box unreachable.
        assertNull(policy.onSample(Unreachable, 9_500))
        assertFalse(policy.boxReachable)
        // The first good reading after it restarts the count at 10,000, so c is offered again only
        // at 10,000 + 5,000 = 15,000.
        assertNull(policy.onSample(Present("c"), 10_000))
        assertTrue(policy.boxReachable)
        assertNull(policy.onSample(Present("c"), 14_000))
        assertEquals("c", policy.onSample(Present("c"), 15_000))
        // switched records the move, so c becomes the current tablet and is no longer offered.
        policy.switched("c")
        assertEquals("c", policy.current)
        // Nobody seen, or seen where the call already is: no move.
        assertNull(policy.onSample(Present(null), 20_000))
        assertNull(policy.onSample(Present("c"), 30_000))
    }

    @Test
    fun aFailedTabletIsSkippedForAWhileAndAManualChoiceStopsFollowingUntilResumed() {
        policy.onSample(Present("b"), 0)
        assertEquals("b", policy.onSample(Present("b"), 5_000))
        // The failure at 5,000 blocks b until 5,000 + 30,000 = 35,000; 34,999 below is one
        // millisecond short.
        policy.switchFailed("b", 5_000)
        assertNull(policy.onSample(Present("b"), 6_000))
        assertNull(policy.onSample(Present("b"), 34_999))
        // Free again after retryMs, once it has held for the stable time.
        assertNull(policy.onSample(Present("b"), 35_000))
        assertEquals("b", policy.onSample(Present("b"), 40_000))

        // While paused, samples return nothing and current stays a, even for a tablet held past
        // stableMs.
        policy.pause()
        assertFalse(policy.following)
        assertNull(policy.onSample(Present("b"), 50_000))
        assertNull(policy.onSample(Present("b"), 60_000))
        assertEquals("a", policy.current)
        policy.switchFailed("b", 60_000)
        // Resuming lifts the block at once.
        policy.resume()
        // The count starts from this sample: 61,000 + 5,000 = 66,000 gives b.
        assertNull(policy.onSample(Present("b"), 61_000))
        assertEquals("b", policy.onSample(Present("b"), 66_000))
    }

    @Test
    fun aByeWinsThenALostLinkOrAMissingPeerIsTrouble() {
        // peerSaidBye decides alone, whatever the other three flags say.
        assertEquals(CallHealth.BYE, callHealth(peerSaidBye = true, disconnected = true, connected = false, peerPresent = false))
        assertEquals(CallHealth.TROUBLE, callHealth(peerSaidBye = false, disconnected = true, connected = false, peerPresent = true))
        assertEquals(CallHealth.TROUBLE, callHealth(peerSaidBye = false, disconnected = false, connected = true, peerPresent = false))
        assertEquals(CallHealth.OK, callHealth(peerSaidBye = false, disconnected = false, connected = true, peerPresent = true))
        // Still connecting: nothing to judge yet.
        assertEquals(CallHealth.OK, callHealth(peerSaidBye = false, disconnected = false, connected = false, peerPresent = false))
    }
}
