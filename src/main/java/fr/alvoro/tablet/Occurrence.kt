package fr.alvoro.tablet

import java.time.ZonedDateTime

/** A task scheduled at a given time. */
data class Occurrence(
    val task: PlanTask,
    val at: ZonedDateTime,
) {
    /** Key made of the task id and the occurrence's date. */
    val key: String get() = task.id + "|" + at.toLocalDate()
}
