/*
 * Turns a JSON object into an immutable snapshot of tasks, media and calendar events, then serves
 * lookups on it. Plan.parse reads the three arrays through private JSONObject extensions: toTask
 * with toSchedule for tasks, toEvent for events, and inline code for media. The time zone and
 * settings come from the caller, not from the JSON.
 */
package fr.alvoro.tablet

import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject

data class Plan(
    val revision: Long,
    val timeZone: String,
    val tasks: List<PlanTask>,
    val media: List<PlanMedia>,
    val settings: PlanSettings = PlanSettings(),
    val events: List<PlanEvent> = emptyList(),
) {
    // Events without a start time come first, then by start time and title.
    fun eventsOn(date: LocalDate): List<PlanEvent> =
        events.filter { it.date == date }
            .sortedWith(compareBy({ it.start != null }, { it.start }, { it.title }))

    /**
     * Returns the first task with a matching id, or null; later duplicates are never reached.
     */
    fun task(id: String): PlanTask? = tasks.find { it.id == id }

    fun media(id: String): PlanMedia? = media.find { it.id == id }

    companion object {
        val EMPTY = Plan(0, "Europe/Paris", tasks = emptyList(), media = emptyList())

        fun parse(
            json: JSONObject,
            timeZone: String,
            settings: PlanSettings = PlanSettings(),
        ): Plan {
            // A task missing a required key, such as id or content, makes getString or
            // getJSONObject throw and aborts the whole parse, unlike events.
            val tasks = json.optJSONArray("tasks").orEmpty().map { it.toTask() }
            // Every media field is required; getString and getLong throw when one is absent.
            val media = json.optJSONArray("media").orEmpty().map { item ->
                PlanMedia(
                    id = item.getString("id"),
                    kind = item.getString("kind"),
                    mime = item.getString("mime"),
                    size = item.getLong("size"),
                    sha256 = item.getString("sha256"),
                    url = item.getString("url"),
                )
            }
            // Malformed events are skipped.
            val events = json.optJSONArray("events").orEmpty().mapNotNull {
                // runCatching also catches a date or time that LocalDate.parse or LocalTime.parse
                // rejects, so only that one event is dropped.
                runCatching { it.toEvent() }.getOrNull()
            }
            return Plan(json.optLong("revision"), timeZone, tasks, media, settings, events)
        }

        // Non-empty, non-null string value, or null.
        private fun JSONObject.text(name: String): String? =
            optString(name).takeIf { it.isNotEmpty() && !isNull(name) }

        /**
         * An id and an ISO date are required, and source falls back to "manual". reminderMinutes
         * keeps only positive values: 15 stays 15, while 0, a negative number, an absent key or
         * JSON null all give null.
         */
        private fun JSONObject.toEvent(): PlanEvent =
            PlanEvent(
                id = getString("id"),
                source = optString("source", "manual"),
                sourceName = optString("sourceName"),
                color = text("color"),
                title = optString("title"),
                note = text("note"),
                date = LocalDate.parse(getString("date")),
                start = text("start")?.let(LocalTime::parse),
                end = text("end")?.let(LocalTime::parse),
                reminderMinutes =
                    if (isNull("reminderMinutes")) null else optInt("reminderMinutes").takeIf { it > 0 },
            )

        /**
         * Each skipped date must parse as an ISO date, or the whole plan parse fails.
         */
        private fun JSONObject.toTask(): PlanTask {
            val content = getJSONObject("content")
            // When parent is present its taskId is required; otherwise parentId is null.
            val parent = optJSONObject("parent")
            val repeat = optJSONObject("repeat")
            return PlanTask(
                id = getString("id"),
                title = optString("title"),
                schedule = optJSONObject("schedule")?.toSchedule(),
                parentId = parent?.getString("taskId"),
                content = TaskContent(
                    kind = content.getString("kind"),
                    mediaId = content.optString("mediaId").takeIf {
                        // The isNull check also drops an explicit JSON null, which optString would
                        // otherwise return as non-empty text.
                        it.isNotEmpty() && !content.isNull("mediaId")
                    },
                    questionText = content.optString("questionText").takeIf {
                        it.isNotEmpty() && !content.isNull("questionText")
                    },
                ),
                visible = optBoolean("visible", true),
                enabled = optBoolean("enabled", true),
                // Dates d'occurrence où la tâche a été passée.
                skippedDates = optJSONArray("skippedDates").orEmpty()
                    .let { arr -> (0 until arr.length()).map { LocalDate.parse(arr.getString(it)) } }
                    .toSet(),
                // Délai de relance (min), retenu seulement s'il est positif.
                repeatDelayMinutes = repeat?.optInt("delayMinutes", 0)?.takeIf { it > 0 },
            )
        }

        private fun JSONObject.toSchedule(): Schedule {
            val time = LocalTime.parse(getString("time"))
            // Only the exact type "once" builds a one-off schedule; any other type string falls
            // through to Daily.
            return if (getString("type") == "once") {
                Schedule.Once(LocalDate.parse(getString("date")), time)
            } else {
                // Day numbers are kept as given, and repeats collapse in the set, so [1, 1, 3]
                // gives {1, 3}.
                val days = optJSONArray("days").orEmpty().let { array ->
                    (0 until array.length()).map { array.getInt(it) }.toSet()
                }
                Schedule.Daily(
                    days = days,
                    time = time,
                    from = optString("from").takeIf { it.isNotEmpty() && !isNull("from") }
                        ?.let(LocalDate::parse),
                    until = optString("until").takeIf { it.isNotEmpty() && !isNull("until") }
                        ?.let(LocalDate::parse),
                )
            }
        }
    }
}
