/*
 * Decides whether an update may be installed now. Installation is refused during playback, a call
 * or an aidant's presence, and within 15 minutes of the next task. nextTask looks for that task
 * among the plan's occurrences for today and tomorrow.
 */
package fr.alvoro.tablet

import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime

object TabletUpdatePolicy {
    data class Activity(
        val playing: Boolean,
        val inCall: Boolean,
        val aidantPresent: Boolean,
    )

    const val QUIET_BEFORE_TASK_MINUTES = 15L

    fun canInstall(
        activity: Activity,
        now: ZonedDateTime,
        nextTask: ZonedDateTime?,
    ): Boolean {
        if (activity.playing || activity.inCall || activity.aidantPresent) return false
        // toMinutes truncates, so a task 14 min 59 s away gives 14 and blocks. A task already past
        // gives a negative value and also blocks.
        return nextTask == null ||
            Duration.between(now, nextTask).toMinutes() >= QUIET_BEFORE_TASK_MINUTES
    }

    fun nextTask(plan: Plan, now: ZonedDateTime): ZonedDateTime? {
        // Today is taken in the plan's time zone, not in now's zone, so the two days searched
        // follow the plan's calendar.
        val today = now.withZoneSameInstant(ZoneId.of(plan.timeZone)).toLocalDate()
        return (
            plan.occurrencesOn(today) +
                plan.occurrencesOn(today.plusDays(1))
            )
            .map { it.at }
            .firstOrNull { it.isAfter(now) }
    }
}
