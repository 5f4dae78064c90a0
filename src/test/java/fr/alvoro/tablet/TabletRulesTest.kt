/*
 * Checks the tablet's pure rules on the plain JVM: plan parsing and daily occurrences, the one-job
 * playback queue, outage probing and verdicts, light and presence filters with darkness proposals,
 * update timing and question reading. Most tests share one parsed plan, read in the Europe/Paris
 * zone with a 15-minute catch-up window. Times are built with at() in that zone. Waits, probes and
 * speech come in as lambdas, so the tests record them instead of sleeping or speaking.
 */
package fr.alvoro.tablet

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the tablet's jobs rest on, without Android. */
class TabletRulesTest {
    private val zone = ZoneId.of("Europe/Paris")
    /**
     * A Monday, which is day 1 in the plan's days lists; the pills task runs on days 1 and 3 only.
     */
    private val monday = LocalDate.of(2026, 3, 2)

    private fun at(date: LocalDate, time: String) = ZonedDateTime.of(date, LocalTime.parse(time), zone)

    /**
     * The plan holds five tasks: pills on Mondays and Wednesdays with an end date, one skipped
     * Wednesday and a 2-minute repeat; a daily walk; a sub-task of pills; a disabled task; and an
     * invisible one-off video. Of its three events, one has an unreadable date.
     */
    private val plan = Plan.parse(
        JSONObject(
            """{"revision": 7, "tasks": [
              {"id": "pills", "title": "Médicaments", "schedule": {"type": "daily", "time": "09:00", "days": [1, 3],
               "until": "2026-03-31"}, "skippedDates": ["2026-03-04"], "content": {"kind": "question", "mediaId": "m1",
               "questionText": "As-tu pris tes médicaments ?"}, "repeat": {"delayMinutes": 2}},
              {"id": "walk", "title": "Marche", "schedule": {"type": "daily", "time": "08:30"},
               "content": {"kind": "question", "questionText": "As-tu marché ?"}},
              {"id": "child", "title": "Relance", "schedule": {"type": "daily", "time": "07:00"}, "parent": {"taskId": "pills"},
               "content": {"kind": "question"}},
              {"id": "off", "title": "Éteinte", "schedule": {"type": "daily", "time": "07:00"}, "enabled": false,
               "content": {"kind": "question"}},
              {"id": "hidden", "title": "Cachée", "schedule": {"type": "once", "date": "2026-03-02", "time": "10:00"},
               "visible": false, "content": {"kind": "video", "mediaId": "m1"}}],
             "media": [{"id": "m1", "kind": "video", "mime": "video/mp4", "size": 3, "sha256": "ab", "url": "/media/m1"}],
             "events": [{"id": "e1", "date": "2026-03-02", "start": "14:00", "title": "Kiné", "source": "calendar"},
               {"id": "e2", "date": "2026-03-02", "title": "Anniversaire"}, {"id": "bad", "date": "hier"}]}""",
        ),
        "Europe/Paris",
        PlanSettings(catchUpMinutes = 15),
    )

    @Test
    fun planParsingAndOccurrences() {
        assertEquals(7L, plan.revision)
        assertEquals("pills", plan.task("child")!!.parentId)
        assertEquals(2, plan.task("pills")!!.repeatDelayMinutes)
        // A sub-task and a disabled task never get a time of their own.
        assertEquals(listOf("walk", "pills", "hidden"), plan.occurrencesOn(monday).map { it.task.id })
        // Wednesday is skipped, Tuesday is not among the days, April is past "until".
        assertEquals(listOf("walk"), plan.occurrencesOn(monday.plusDays(2)).map { it.task.id })
        assertEquals(listOf("walk"), plan.occurrencesOn(monday.plusDays(1)).map { it.task.id })
        assertEquals(listOf("walk"), plan.occurrencesOn(LocalDate.of(2026, 4, 6)).map { it.task.id })
        // All-day events first; a malformed event is dropped alone.
        assertEquals(listOf("e2", "e1"), plan.eventsOn(monday).map { it.id })
        // e1, which carries source "calendar", is the one marked imported.
        assertTrue(plan.eventsOn(monday)[1].imported)

        val now = at(monday, "09:05")
        // A done run is keyed as the task id, a bar, then the ISO date.
        val thread = plan.dayThread(now, setOf("walk|$monday"))
        // At 09:05 the walk is done and pills is late; the invisible task has no entry, so the
        // thread has two states for three occurrences.
        assertEquals(listOf(ThreadState.DONE, ThreadState.LATE), thread.map { it.state })
        // Pills at 09:00 is still due at 09:05, inside the 15-minute window.
        assertEquals(listOf("pills"), plan.dueNow(now, setOf("walk|$monday")).map { it.task.id })
        // Past the catch-up window, and exactly at its edge, nothing is due any more.
        assertTrue(plan.dueNow(at(monday, "09:15"), setOf("walk|$monday")).isEmpty())
        // A task is due exactly at its own time.
        assertEquals(listOf("walk"), plan.dueNow(at(monday, "08:30"), emptySet()).map { it.task.id })
        // An instant given in another zone still reads the plan's day: 08:35 in Paris is Sunday in Los Angeles.
        val elsewhere = at(monday, "08:35").withZoneSameInstant(ZoneId.of("America/Los_Angeles"))
        assertEquals(listOf("walk"), plan.dueNow(elsewhere, emptySet()).map { it.task.id })
        // Read in the plan's zone it is 08:35, so the walk is late and pills is still upcoming.
        assertEquals(listOf(ThreadState.LATE, ThreadState.UPCOMING), plan.dayThread(elsewhere, emptySet()).map { it.state })
    }

    @Test
    fun playbackQueueRunsOneJobAtATime() {
        val queue = PlaybackQueue()
        // Pills has a media id, so its job starts on the media step; the walk has none.
        val withMedia = Job("run:r1:1", "r1", plan.task("pills")!!, false)
        val questionOnly = Job("run:r2:1", "r2", plan.task("walk")!!, false)
        assertTrue(queue.enqueue(withMedia))
        // Enqueuing the same job a second time is refused.
        assertFalse(queue.enqueue(withMedia))
        assertTrue(queue.enqueue(questionOnly))
        assertEquals(withMedia, queue.startNext())
        assertEquals(Step.MEDIA, queue.step)
        // The second job waits while the first holds the screen.
        assertEquals(withMedia, queue.startNext())
        queue.mediaFinished()
        assertEquals(Step.QUESTION, queue.step)
        // finish frees the screen for the next job.
        queue.finish()
        assertEquals(questionOnly, queue.startNext())
        assertEquals(Step.QUESTION, queue.step)
        // Closing another run leaves the screen held; closing this one frees it.
        assertFalse(queue.close("r1"))
        assertTrue(queue.close("r2"))
        // With nothing left in the queue, startNext gives null.
        assertNull(queue.startNext())

        // An informative job, or a video, ends with its media.
        queue.enqueue(Job("run:r3:1", "r3", plan.task("pills")!!, false, informative = true))
        queue.startNext()
        queue.mediaFinished()
        // For an informative job, mediaFinished ends the job outright, with no question step.
        assertNull(queue.current)
        queue.enqueue(Job("a", "r4", plan.task("walk")!!, false))
        queue.enqueue(Job("b", "r4", plan.task("walk")!!, false))
        queue.enqueue(Job("c", "r5", plan.task("walk")!!, false))
        queue.startNext()
        // Closing r4 drops its current job a and its queued job b, so c comes next.
        assertTrue(queue.close("r4"))
        assertEquals("c", queue.startNext()!!.key)
    }

    @Test
    fun outagePolicyProbesThenDecides() = runBlocking {
        val pauses = mutableListOf<Long>()
        var calls = 0
        // Three failed tries with a 2 s pause between each pair give two pauses and none after the
        // last try.
        assertFalse(OutagePolicy.probe({ calls++; false }, { pauses += it }))
        assertEquals(3, calls)
        assertEquals(listOf(2_000L, 2_000L), pauses)
        calls = 0
        // A success on the second try stops the probe there.
        assertTrue(OutagePolicy.probe({ ++calls == 2 }, { }))
        assertEquals(2, calls)

        // Verdicts by the given count: 0 is healthy, 1 and 2 wait, 3 through 7 are down and 8
        // rediscovers.
        assertEquals(
            listOf(OutagePolicy.Verdict.HEALTHY, OutagePolicy.Verdict.WAIT, OutagePolicy.Verdict.WAIT, OutagePolicy.Verdict.DOWN,
                OutagePolicy.Verdict.DOWN, OutagePolicy.Verdict.REDISCOVER),
            listOf(0, 1, 2, 3, 7, 8).map(OutagePolicy::verdict),
        )
        // A start of zero means no outage, so standalone is never due.
        assertFalse(OutagePolicy.standaloneDue(0L, 1_000_000L))
        assertFalse(OutagePolicy.standaloneDue(10_000L, 54_999L))
        // Standalone becomes due 45 s after the outage start: 10 000 + 45 000 = 55 000, while one
        // millisecond earlier it is not.
        assertTrue(OutagePolicy.standaloneDue(10_000L, 55_000L))
        // An alert is due 3 minutes in (10 000 + 180 000 = 190 000), but not when the flag is true
        // and not one millisecond earlier.
        assertTrue(OutagePolicy.alertDue(10_000L, false, 190_000L))
        assertFalse(OutagePolicy.alertDue(10_000L, true, 190_000L))
        assertFalse(OutagePolicy.alertDue(10_000L, false, 189_999L))
    }

    @Test
    fun lightAndPresenceFilters() {
        val gate = LuxGate(stopLux = 5f, resumeLux = 10f)
        // The gate has hysteresis: 6 is light, 4 falls under stop 5, 9 stays dark below resume 10,
        // 10 turns it back on and 2 drops it again.
        assertEquals(listOf(true, false, false, true, false), listOf(6f, 4f, 9f, 10f, 2f).map(gate::update))
        // A missing reading counts as light.
        assertTrue(gate.update(null))
        gate.configure(8f, 3f)
        // A resume of 3 under a stop of 8 is raised to 8.
        assertEquals(8f, gate.resumeLux)

        val filter = PresenceFilter()
        // Samples come 1.5 s apart as seen, missed, seen; presence is set on the second sighting.
        assertEquals(listOf(false, false, true), listOf(true, false, true).mapIndexed { i, seen -> filter.push(seen, i * 1_500L) })
        // Counting from the last sighting at 3 000 ms, presence holds at 59 000 ms and is gone by
        // 63 000 ms.
        assertTrue(filter.push(false, 59_000L))
        assertFalse(filter.push(false, 63_000L))
        filter.reset()
        assertFalse(filter.present)
        // Without a light sensor frames are 30 s apart: one detection is enough, absence takes 90 s.
        val slow = presenceFilterFor(lightSensor = false)
        assertTrue(slow.push(true, 0L))
        assertTrue(slow.push(false, 60_000L))
        assertFalse(slow.push(false, 90_000L))

        // Nine samples are too few for any proposal.
        assertNull(darknessThresholds(List(9) { 1f }))
        // Fifteen readings at 2 lx and five at 40 lx propose a stop of 2 lx with 5 and 10 lx above
        // it.
        val proposed = darknessThresholds(List(20) { if (it < 15) 2f else 40f })!!
        assertEquals(DarknessThresholds(2f, 5f, 10f), proposed)
    }

    @Test
    fun updatesWaitForAQuietTablet() {
        val free = TabletUpdatePolicy.Activity(playing = false, inCall = false, aidantPresent = false)
        val now = at(monday, "08:00")
        // With nothing playing, no call, no caregiver present and no next task, the install may
        // proceed.
        assertTrue(TabletUpdatePolicy.canInstall(free, now, null))
        assertFalse(TabletUpdatePolicy.canInstall(free.copy(inCall = true), now, null))
        assertFalse(TabletUpdatePolicy.canInstall(free.copy(aidantPresent = true), now, null))
        // A next task less than 15 minutes away blocks the install; exactly 15 minutes allows it.
        assertFalse(TabletUpdatePolicy.canInstall(free, now, now.plusMinutes(14).plusSeconds(59)))
        assertTrue(TabletUpdatePolicy.canInstall(free, now, now.plusMinutes(15)))
        // At 08:00 the walk at 08:30 is the next task.
        assertEquals(at(monday, "08:30"), TabletUpdatePolicy.nextTask(plan, now))
        // After the day's last task, the next one is tomorrow's.
        assertEquals(at(monday.plusDays(1), "08:30"), TabletUpdatePolicy.nextTask(plan, at(monday, "11:00")))
    }

    @Test
    fun questionIsReadThenRepeated() = runBlocking {
        val spoken = mutableListOf<String>()
        val waits = mutableListOf<Long>()
        var enabled = true
        // The wait lambda records each delay, switches reading off after the first, and throws on
        // the third wait to end the loop.
        val reader = QuestionReader(
            speak = { spoken += it },
            enabled = { enabled },
            intervalMs = { 3_000L },
            prompt = { "Réponds par oui ou par non." },
            wait = { waits += it; enabled = false; if (waits.size == 3) throw CancellationException() },
        )
        // runCatching swallows the cancellation thrown by the third wait.
        runCatching { reader.readWhileVisible("As-tu bu") }
        // The text is spoken only once: the question, a full stop, then the prompt; later rounds
        // only wait because reading is off.
        assertEquals(listOf("As-tu bu. Réponds par oui ou par non."), spoken)
        // An interval of 3 000 ms still waits 10 000 ms, in line with the 10 s floor that
        // clampTtsSeconds shows.
        assertEquals(listOf(10_000L, 10_000L, 10_000L), waits)
        reader.readWhileVisible("  ")
        // A blank prompt is dropped and the question trimmed; no full stop is added after a
        // question mark.
        assertEquals("Ça va ?", spokenText("Ça va ?", " "))
        assertEquals("Ça va ? Dis-le.", spokenText(" Ça va ? ", "Dis-le."))
        // Values are held between 10 and 600 seconds.
        assertEquals(listOf(10, 30, 600), listOf(5, 30, 900).map(::clampTtsSeconds))
    }
}
