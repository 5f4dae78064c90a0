/*
 * Checks withSlowNotice under runTest's virtual time, where delays pass at once, and
 * MonthPickerDialog in a Robolectric activity. withSlowNotice passes true to its callback only
 * when the block outlasts a threshold. It then passes false when the block ends, even if the block
 * throws. The picker marks the days its predicate accepts and reports the tapped date.
 */
package fr.alvoro.creator

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The rules under the creator's screens: the slow notice and the month picker's marks. */
@RunWith(RobolectricTestRunner::class)
class CreatorRulesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun slowNoticeTellsOnlyOfASlowCallAndAlwaysTakesItBack() = runTest {
        val calls = mutableListOf<Boolean>()
        // 1,000 ms stays under the threshold, so the callback is never called.
        assertEquals(1, withSlowNotice({ calls += it }) { delay(1_000); 1 })
        assertEquals(emptyList<Boolean>(), calls)

        // At 1,600 ms the notice is already up while the block is still running.
        assertEquals(2, withSlowNotice({ calls += it }) { delay(1_600); assertEquals(listOf(true), calls); 2 })
        assertEquals(listOf(true, false), calls)

        calls.clear()
        // The block throws after the notice, and runCatching keeps that from failing the test. The
        // cleared list shows the notice was still withdrawn.
        runCatching { withSlowNotice({ calls += it }) { delay(5_000); error("box") } }
        assertEquals(listOf(true, false), calls)
    }

    @Test
    fun monthPickerMarksTheDaysWithEntriesAndHandsBackThePick() {
        val marked = setOf(3, 14, 31)
        var picked: LocalDate? = null
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            val day = LocalDate.of(2026, 3, 10)
            // The predicate accepts only March, so the same day numbers go unmarked in any other
            // month.
            MonthPickerDialog(day, day, { it.monthValue == 3 && it.dayOfMonth in marked }, { picked = it }, {})
        }
        compose.onNodeWithText("Mars 2026").assertExists()
        (1..31).forEach { day -> compose.onNodeWithText("$day").assert(if (day in marked) hasText("•") else !hasText("•")) }
        // Weeks start on Monday: 1 March 2026, a Sunday, is the seventh cell.
        assertEquals(6, monthCells(YearMonth.of(2026, 3)).indexOf(LocalDate.of(2026, 3, 1)))

        compose.onNodeWithText("›").performClick()
        compose.onNodeWithText("Avril 2026").assertExists()
        // 14 is marked in March but not in April, so this checks that the marks follow the shown
        // month.
        compose.onNodeWithText("14").assert(!hasText("•")).performClick()
        assertEquals(LocalDate.of(2026, 4, 14), picked)
    }
}
