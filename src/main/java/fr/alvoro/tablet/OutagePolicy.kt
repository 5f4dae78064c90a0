/*
 * Decides when an unreachable box counts as down and what to do about it. probe retries a check a
 * few times with short pauses. verdict maps a failure count to a Verdict. standaloneDue and
 * alertDue compare the time since the box went down against fixed thresholds.
 */
package fr.alvoro.tablet

import kotlinx.coroutines.delay

/**
 * Thresholds and rules for handling an unreachable box.
 */
object OutagePolicy {
    /** Probe attempts, and the failure count from which the box is judged down. */
    const val DECLARE_AFTER_FAILURES = 3
    /** Failed attempts that are followed by a pause before the next one. */
    const val QUICK_RETRIES = 2
    /**
     * Milliseconds waited between quick retries.
     */
    const val QUICK_RETRY_MS = 2_000L

    /** Time down after which the standalone notice is due. */
    const val STANDALONE_AFTER_MS = 45_000L

    /** Time down after which a single alert is due. */
    const val ALERT_AFTER_MS = 3 * 60_000L

    /** Failure count from which discovery is re-run. */
    const val REDISCOVER_AFTER_FAILURES = 8

    /**
     * Runs [check] up to [DECLARE_AFTER_FAILURES] times, calling [pause]
     * after each of the first [QUICK_RETRIES] failures.
     */
    suspend fun probe(check: suspend () -> Boolean, pause: suspend (Long) -> Unit = { delay(it) }): Boolean {
        // With 3 attempts and 2 quick retries, three failures run as fail, pause 2 s, fail, pause
        // 2 s, fail, then return false. No pause follows the last attempt.
        repeat(DECLARE_AFTER_FAILURES) { attempt ->
            if (check()) return true
            if (attempt < QUICK_RETRIES) pause(QUICK_RETRY_MS)
        }
        return false
    }

    /** Maps a failure count to a [Verdict]. */
    fun verdict(failures: Int): Verdict = when {
        // For example, 1–2 failures give WAIT, 3–7 give DOWN, and 8 or more give REDISCOVER.
        // REDISCOVER is tested before DOWN so it wins.
        failures <= 0 -> Verdict.HEALTHY
        failures >= REDISCOVER_AFTER_FAILURES -> Verdict.REDISCOVER
        failures >= DECLARE_AFTER_FAILURES -> Verdict.DOWN
        else -> Verdict.WAIT
    }

    /**
     * A downSince of 0 means not down. For example, downSince 10_000 and now 55_000 differ by
     * 45_000, so the notice is due.
     */
    fun standaloneDue(downSince: Long, now: Long): Boolean =
        downSince != 0L && now - downSince >= STANDALONE_AFTER_MS

    /**
     * The alerted flag makes this true at most until the caller records the alert. The alert is
     * due 180_000 ms after downSince.
     */
    fun alertDue(downSince: Long, alerted: Boolean, now: Long): Boolean =
        !alerted && downSince != 0L && now - downSince >= ALERT_AFTER_MS

    enum class Verdict { HEALTHY, WAIT, DOWN, REDISCOVER }
}
