/*
 * Defines the rows of a day view: each row carries a time and holds either a task occurrence with
 * its optional state or a plan event.
 */
package fr.alvoro.tablet

/**
 * Every variant must expose a time, so a mixed list of rows can be ordered or grouped by it.
 */
sealed interface DayRow {
    val time: java.time.LocalTime

    data class Task(
        override val time: java.time.LocalTime,
        val occurrence: Occurrence,
        val state: ThreadState?,
    ) : DayRow

    data class Event(
        override val time: java.time.LocalTime,
        val event: PlanEvent,
    ) : DayRow
}
