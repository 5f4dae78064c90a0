/*
 * Converts the current instant into the plan's time zone, then hands the calculation to dayThread.
 */
package fr.alvoro.tablet

import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Évalue [plan] dans son propre fuseau horaire : [now] y est converti avant le calcul
 * du fil du jour.
 */
internal fun dayThreadOf(plan: Plan, now: ZonedDateTime, played: Set<String>): List<ThreadEntry> {
    // ZoneId.of throws DateTimeException when timeZone is not a valid zone id.
    val planZone = ZoneId.of(plan.timeZone)
    return dayThread(plan, now.withZoneSameInstant(planZone), played)
}
