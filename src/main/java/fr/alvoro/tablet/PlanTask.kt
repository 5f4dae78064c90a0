/*
 * Immutable task record holding its content, visibility and enabled flags, skipped dates, and
 * optional schedule, parent id and repeat delay.
 */
package fr.alvoro.tablet

import java.time.LocalDate

data class PlanTask(
    val id: String,
    val title: String,
    val schedule: Schedule?,
    val parentId: String?,
    val content: TaskContent,
    val visible: Boolean,
    val enabled: Boolean,
    val skippedDates: Set<LocalDate>,
    val repeatDelayMinutes: Int?
)
