/*
 * Holds one agenda entry for a day, as built by Plan's event reader.
 */
package fr.alvoro.tablet

import java.time.LocalDate
import java.time.LocalTime

// Événement calendaire (agenda de la journée).
data class PlanEvent(
    val id: String,
    val source: String,                 // "manual" | "calendar"
    val sourceName: String,
    val color: String?,
    val title: String,
    val note: String?,
    val date: LocalDate,
    val start: LocalTime?,
    val end: LocalTime?,
    val reminderMinutes: Int?,
) {
    /**
     * True only when source is exactly "calendar"; "manual" or any other value gives false.
     */
    val imported: Boolean get() = source == "calendar"
}
