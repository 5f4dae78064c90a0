/*
 * Works out which plan tasks run on a given day and what the tablet should do with them now.
 * `timeOn` decides, for one task, whether it runs on a date and at what local time.
 * `occurrencesOn` turns those times into zoned instants in the plan's time zone and sorts them.
 * `dayThread` and `dueNow` filter that list against the current instant and a caller-supplied set
 * of already-played occurrence keys. That set is the only state carried between calls, and the
 * caller owns it.
 */
package fr.alvoro.tablet

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import org.json.JSONArray
import org.json.JSONObject

const val DEFAULT_INTERVENTION_ABSENT_TIMEOUT_MINUTES = 2
const val DEFAULT_INTERVENTION_TIMEOUT_MINUTES = 10
const val DEFAULT_QUESTION_PROMPT = "R\u00e9ponds par oui ou par non, ou clique sur un bouton."

/**
 * A null array becomes a new empty array, so callers can iterate without a null check.
 */
internal fun JSONArray?.orEmpty(): JSONArray = this ?: JSONArray()

/**
 * `getJSONObject` throws if an element is not an object; only a null returned by `transform` drops
 * an entry.
 */
internal fun <T> JSONArray.mapNotNull(transform: (JSONObject) -> T?): List<T> =
    (0 until length()).mapNotNull { transform(getJSONObject(it)) }

internal fun <T> JSONArray.map(transform: (JSONObject) -> T): List<T> =
    List(length()) { transform(getJSONObject(it)) }

/**
 * Heure de la tâche le jour donné, ou null si elle ne tourne pas ce jour-là
 * (désactivée, sous-tâche, sans planning, hors période, date sautée ou jour exclu).
 */
fun PlanTask.timeOn(date: LocalDate): LocalTime? {
    // Disabled tasks and tasks with a parent never get a time of their own here, whatever their
    // schedule.
    if (!enabled || parentId != null) return null
    return when (val rule = schedule) {
        null -> null
        is Schedule.Once -> if (rule.date == date) rule.time else null
        is Schedule.Daily -> {
            // Copied to locals so the null checks below can use them as non-null dates.
            val from = rule.from
            val until = rule.until
            // Both bounds are inclusive and an empty day set means every day; days are ISO
            // numbers, so {1, 3} runs only on Monday and Wednesday. A one-off schedule ignores
            // skipped dates and bounds.
            val runs = date !in skippedDates &&
                (from == null || !date.isBefore(from)) &&
                (until == null || !date.isAfter(until)) &&
                (rule.days.isEmpty() || date.dayOfWeek.isoDay() in rule.days)
            if (runs) rule.time else null
        }
    }
}

/** Numéro ISO du jour (1 = lundi … 7 = dimanche). */
private fun DayOfWeek.isoDay(): Int = value

/**
 * Construit la liste des occurrences d'un jour, triées par heure.
 *
 * Chaque tâche produit au plus une occurrence pour la date donnée.
 */
fun Plan.occurrencesOn(date: LocalDate): List<Occurrence> {
    val zone = ZoneId.of(timeZone)
    return tasks.mapNotNull { task ->
        val time = task.timeOn(date) ?: return@mapNotNull null
        // For a local time that falls in a daylight-saving gap, `atZone` moves it later by the
        // length of the gap.
        Occurrence(task, date.atTime(time).atZone(zone))
    }.sortedWith(compareBy { it.at })
}

/** Le fil du jour : occurrences visibles + leur état. */
fun Plan.dayThread(now: ZonedDateTime, played: Set<String>): List<ThreadEntry> =
    occurrencesOn(today(now))
        .filter { it.task.visible }
        .map { occurrence ->
            val state = when {
                // Played takes priority, so an occurrence already played is DONE even if its time
                // is still ahead.
                occurrence.key in played -> ThreadState.DONE
                // An occurrence exactly at `now` is not after it, so it counts as LATE, which
                // matches `dueNow` treating it as due.
                occurrence.at.isAfter(now) -> ThreadState.UPCOMING
                else -> ThreadState.LATE
            }
            ThreadEntry(occurrence, state)
        }

/**
 * File de lecture à l'instant T.
 *
 * Une occurrence est à jouer si elle est déjà passée (≤ maintenant), que sa
 * fenêtre de rattrapage n'est pas dépassée, et qu'elle n'a pas été jouée. Les
 * occurrences gardent l'ordre chronologique de [occurrencesOn].
 */
fun Plan.dueNow(now: ZonedDateTime, played: Set<String>): List<Occurrence> {
    // Due means cutoff < at ≤ now: with 15 catch-up minutes and now at 10:00, 09:50 is due, while
    // 09:45 and 10:01 are not. With 0 minutes the window is empty and nothing is ever due.
    val cutoff = now.minusMinutes(settings.catchUpMinutes.toLong())
    return occurrencesOn(today(now)).filter { occurrence ->
        !occurrence.at.isAfter(now) &&
            occurrence.at.isAfter(cutoff) &&
            occurrence.key !in played
    }
}

/** Date courante du plan (quelle date calendaire est "aujourd'hui"). */
fun Plan.today(now: ZonedDateTime): LocalDate =
    now.withZoneSameInstant(ZoneId.of(timeZone)).toLocalDate()
