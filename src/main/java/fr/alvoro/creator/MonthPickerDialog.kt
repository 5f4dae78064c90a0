/*
 * A month in a dialog, weeks starting on Monday: each day that has entries carries a dot, today is
 * circled, the arrows go to the previous and next month, and a tap on a day hands it back. The
 * tablet's agenda opens it from its header.
 */
package fr.alvoro.creator

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import fr.alvoro.core.HaaSpacing
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

private val MONTH_TITLE: DateTimeFormatter = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.FRENCH)

/**
 * Choix d'un jour dans un mois (celui de [initialMonth] d'abord). [hasEntries] dit quels jours
 * portent un point ; [today] est entouré.
 */
@Composable
fun MonthPickerDialog(
    initialMonth: LocalDate,
    today: LocalDate,
    hasEntries: (LocalDate) -> Boolean,
    onPick: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
) {
    var month by remember { mutableStateOf(YearMonth.from(initialMonth)) }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large) {
            Column(Modifier.padding(HaaSpacing.lg), verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { month = month.minusMonths(1) }) { Text("‹") }
                    Text(
                        month.format(MONTH_TITLE).replaceFirstChar { it.titlecase(Locale.FRENCH) },
                        Modifier.weight(1f),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    TextButton(onClick = { month = month.plusMonths(1) }) { Text("›") }
                }
                Row {
                    listOf("L", "M", "M", "J", "V", "S", "D").forEach {
                        Text(it, Modifier.weight(1f), textAlign = TextAlign.Center)
                    }
                }
                monthCells(month).chunked(7).forEach { week ->
                    Row {
                        week.forEach { day ->
                            Box(Modifier.weight(1f).aspectRatio(1f), contentAlignment = Alignment.Center) {
                                if (day != null) DayCell(day, day == today, hasEntries(day)) { onPick(day) }
                            }
                        }
                    }
                }
                TextButton(onClick = onDismiss, Modifier.align(Alignment.End)) { Text("Fermer") }
            }
        }
    }
}

/** The days of [month] in weeks of seven from Monday, null where a week runs into another month. */
internal fun monthCells(month: YearMonth): List<LocalDate?> {
    val lead = month.atDay(1).dayOfWeek.value - 1
    val days = List(month.lengthOfMonth()) { month.atDay(it + 1) }
    val cells = List(lead) { null } + days
    return cells + List((7 - cells.size % 7) % 7) { null }
}

@Composable
private fun DayCell(day: LocalDate, isToday: Boolean, marked: Boolean, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(2.dp)
            .border(if (isToday) 2.dp else 0.dp, if (isToday) MaterialTheme.colorScheme.primary else Color.Transparent, CircleShape)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("${day.dayOfMonth}", fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal)
        if (marked) Text("•", color = MaterialTheme.colorScheme.primary)
    }
}
