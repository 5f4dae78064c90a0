/*
 * Shows the tablet's idle display: three day cards in a row, each listing visible task occurrences
 * and plan events. The states of the thread are marked only on today's tasks. IdleScreen collects
 * the thread, the status and the plan from the view model, and ticks a clock every 15 s in the
 * plan's time zone. It takes the first shown day from that clock plus a day shift, which the
 * arrows or the month picker change. One timer resets the shift to zero, another loop pulses the
 * arrows, and DayCard puts all-day events first, then merges timed tasks and events by time into
 * TaskRow and EventRow.
 */
package fr.alvoro.tablet

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.alvoro.creator.MonthPickerDialog
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Two minutes of no navigation before the view returns to today.
 */
private const val BACK_TO_TODAY_MS = 120_000L
/**
 * Serves both the clock refresh period and the pause between arrow pulses. Because the header
 * shows only HH:mm, a minute change appears at most 15 s late.
 */
private const val NUDGE_EVERY_MS = 15_000L

private val headerFormat: DateTimeFormatter =
    DateTimeFormatter.ofPattern("EEEE d MMMM yyyy '—' HH:mm", Locale.FRANCE)
private val timeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Écran d'attente : trois jours côte à côte avec leurs tâches et événements ;
 * les tâches du jour même portent leur état.
 */
@Composable
fun IdleScreen(viewModel: TabletViewModel) {
    // These three flows stop being collected while the lifecycle is below STARTED, and resume with
    // their latest value.
    val thread by viewModel.thread.collectAsStateWithLifecycle()
    val status by viewModel.status.collectAsStateWithLifecycle()
    val plan by viewModel.plan.collectAsStateWithLifecycle()
    val appearance = viewModel.appearance
    val palette = appearance.style.palette()
    val onWallpaper = appearance.wallpaper.textOnWallpaper()

    // L'heure affichée suit le fuseau du plan.
    val zone = remember(plan.timeZone) { ZoneId.of(plan.timeZone) }
    // Rafraîchit l'heure toutes les 15 s.
    val now by produceState(ZonedDateTime.now(zone), zone) {
        // Keyed on zone, so a change of the plan's time zone cancels this loop and restarts it
        // with the new zone.
        while (true) {
            value = ZonedDateTime.now(zone)
            delay(NUDGE_EVERY_MS)
        }
    }
    // Moves forward at midnight in the plan's zone, and first moves with it, because shift is
    // relative to today.
    val today = now.toLocalDate()

    // États du fil par occurrence ; seuls ceux du jour même sont affichés.
    val states = remember(thread) { thread.associate { it.occurrence.key to it.state } }

    // Décalage, en jours, du premier jour affiché.
    val shift = remember { mutableIntStateOf(0) }
    var picking by remember { mutableStateOf(false) }
    // Recomputed on every recomposition. With shift -2 and today a Monday, the cards show
    // Saturday, Sunday and Monday.
    val first = today.plusDays(shift.intValue.toLong())

    // Revient seul à aujourd'hui après un moment, sauf pendant que le
    // calendrier est ouvert.
    LaunchedEffect(shift.intValue, picking) {
        // The effect restarts on every change of shift or picking, so each arrow tap restarts the
        // full 120 s wait. Opening the picker cancels a pending reset, and closing it starts a
        // fresh wait.
        if (shift.intValue != 0 && !picking) {
            delay(BACK_TO_TODAY_MS)
            shift.intValue = 0
        }
    }

    // Les flèches s'illuminent brièvement à intervalles réguliers.
    val nudge = remember { Animatable(0f) }
    // Runs once for the life of the screen. Each cycle waits 15 s, rises to 1 over 400 ms and
    // falls back to 0 over 500 ms, so a pulse lasts about 0.9 s roughly every 15.9 s.
    LaunchedEffect(Unit) {
        delay(NUDGE_EVERY_MS)
        nudge.animateTo(1f, tween(400))
        while (true) {
            nudge.animateTo(0f, tween(500))
            delay(NUDGE_EVERY_MS)
            nudge.animateTo(1f, tween(400))
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 64.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // En-tête : date et heure ; un appui ouvre le choix d'une date.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 80.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(palette.header)
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the text takes the tap that opens the picker, and its weight(1f) gives it
                // the width of the row.
                Text(
                    text = now.format(headerFormat),
                    modifier = Modifier
                        .weight(1f)
                        .clickable { picking = true }
                        .padding(vertical = 6.dp),
                    color = palette.headerText,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }

            // Les 3 jours affichés à partir de `first`.
            Row(
                modifier = Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Three consecutive dates starting at first. Thread states are attached only for
                // today's date, and a key missing from states also gives null, so those tasks
                // carry no mark.
                for (offset in 0..2) {
                    val date = first.plusDays(offset.toLong())
                    val dayEntries = plan.occurrencesOn(date)
                        .filter { it.task.visible }
                        .map { it to if (date == today) states[it.key] else null }
                    // The same visible filter is used by hasEntries in the picker, so the picker's
                    // markers agree with what the cards would show.
                    DayCard(
                        date = date,
                        isToday = date == today,
                        entries = dayEntries,
                        events = plan.eventsOn(date),
                        palette = palette,
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            // Voyant d'état et label de la tablette.
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 14 dp dot, in the OK accent when status.boxUp is true and in the warning
                // accent otherwise.
                Box(
                    modifier = Modifier
                        .size(14.dp)
                        .clip(CircleShape)
                        .background(if (status.boxUp) TabletTheme.accentOk else TabletTheme.accentWarning),
                )
                Text(
                    text = viewModel.config.label + " · " + status.message,
                    color = onWallpaper,
                    fontSize = TabletTheme.smallSize,
                )
            }
            // Shown under the status line only while labelError is non-null.
            status.labelError?.let { error ->
                Text(
                    text = "$error. Un aidant doit renommer la tablette (bouton 🏠).",
                    color = TabletTheme.accentWarning,
                    fontSize = TabletTheme.smallSize,
                )
            }
        }

        // Flèches de navigation, un jour en arrière ou en avant.
        SwipeArrow(
            glyph = "‹",
            color = onWallpaper,
            nudge = nudge.value,
            direction = -1f,
            modifier = Modifier.align(Alignment.CenterStart),
            onClick = { shift.intValue -= 1 },
        )
        // Both arrows are placed after the Column in the Box, so they draw above the cards and
        // take taps in their 64×180 dp area first.
        SwipeArrow(
            glyph = "›",
            color = onWallpaper,
            nudge = nudge.value,
            direction = 1f,
            modifier = Modifier.align(Alignment.CenterEnd),
            onClick = { shift.intValue += 1 },
        )
    }
    // The dialog sits outside the Box and exists only while picking is true. It opens on first,
    // the first day shown.
    if (picking) {
        // A picked date becomes a signed day count from today. With today on the 10th and the 14th
        // picked, shift becomes 4, and a past date gives a negative shift.
        MonthPickerDialog(
            initialMonth = first,
            today = today,
            hasEntries = { date ->
                plan.occurrencesOn(date).any { it.task.visible } || plan.eventsOn(date).isNotEmpty()
            },
            onPick = { date ->
                shift.intValue = ChronoUnit.DAYS.between(today, date).toInt()
                picking = false
            },
            onDismiss = { picking = false },
        )
    }
}

/**
 * Flèche de navigation : son opacité et son décalage vers le bord suivent
 * [nudge].
 */
@Composable
private fun SwipeArrow(
    glyph: String,
    color: Color,
    nudge: Float,
    direction: Float,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The offset is 10 dp times direction times nudge. At nudge 1 the left arrow (direction -1)
    // moves 10 dp left and the right arrow moves 10 dp right, while at nudge 0 both stay in place.
    Box(
        modifier = modifier
            .offset { IntOffset((10.dp.toPx() * direction * nudge).roundToInt(), 0) }
            .width(64.dp)
            .height(180.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Alpha goes from 0.4 at rest to 0.6 at the peak of a pulse.
        Text(
            text = glyph,
            color = color.copy(alpha = 0.4f + 0.2f * nudge),
            fontSize = 110.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Une colonne = un jour : en-tête, puis les événements sur la journée entière,
 * puis tâches et événements à heure triés chronologiquement. Le jour même est
 * mis en valeur par un halo et une bordure.
 */
@Composable
private fun DayCard(
    date: java.time.LocalDate,
    isToday: Boolean,
    entries: List<Pair<Occurrence, ThreadState?>>,
    events: List<PlanEvent>,
    palette: TabletPalette,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(12.dp)
    // The shadow and border are applied before clip, so the halo is not cut away by the card's
    // clip.
    val glow = if (isToday) {
        Modifier
            .shadow(14.dp, shape, ambientColor = palette.glow, spotColor = palette.glow)
            .border(3.dp, palette.glow, shape)
    } else {
        Modifier
    }
    // verticalScroll comes before padding, so the padding scrolls with the content, and a long day
    // scrolls inside its own card.
    Column(
        modifier = modifier
            .then(glow)
            .clip(shape)
            .background(palette.card)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The French weekday name is capitalized here, for example "lundi" becomes "Lundi".
            Text(
                text = date.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.FRANCE)
                    .replaceFirstChar { it.uppercase() },
                color = palette.cardText,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = date.dayOfMonth.toString(),
                color = palette.cardText,
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = date.month.getDisplayName(TextStyle.FULL, Locale.FRANCE),
                color = palette.cardMuted,
                fontSize = 22.sp,
            )
        }
        // Appears only when there are no visible tasks and no events at all, including all-day
        // ones.
        if (entries.isEmpty() && events.isEmpty()) {
            Text(text = "Rien de prévu", color = palette.cardMuted, fontSize = 28.sp)
        }
        // Journée entière d'abord (bandeau, sans heure), puis les événements à
        // heure fondus dans les activités, triés chronologiquement.
        events.filter { it.start == null }.forEach { event -> EventRow(event, palette) }
        // Tasks are added before events and sortedBy is stable, so at equal times a task stays
        // above an event. An event at 08:30 still comes before a task at 09:00.
        val rows = buildList {
            entries.forEach { (occurrence, state) ->
                add(DayRow.Task(occurrence.at.toLocalTime(), occurrence, state))
            }
            // Events without a start are left out here because they were already drawn above as
            // all-day rows.
            events.forEach { event -> event.start?.let { add(DayRow.Event(it, event)) } }
        }.sortedBy { it.time }
        rows.forEach { row ->
            when (row) {
                is DayRow.Task -> TaskRow(row.occurrence, row.state, palette)
                is DayRow.Event -> EventRow(row.event, palette)
            }
        }
    }
}

@Composable
private fun TaskRow(occurrence: Occurrence, state: ThreadState?, palette: TabletPalette) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = occurrence.at.format(timeFormat),
            color = palette.cardText,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
        )
        // DONE and LATE get a mark, and any other state, including null for days other than today,
        // gets none.
        val mark = when (state) {
            ThreadState.DONE -> "✔ "
            ThreadState.LATE -> "! "
            else -> ""
        }
        // LATE tasks are also drawn in the warning accent.
        Text(
            text = mark + "📅 " + occurrence.task.title,
            modifier = Modifier.weight(1f),
            color = if (state == ThreadState.LATE) TabletTheme.accentWarning else palette.cardText,
            fontSize = 28.sp,
        )
    }
}

/** Couleur de l'événement ; bleu par défaut ou si elle ne se lit pas. */
private fun eventColor(event: PlanEvent): Color = try {
    // A missing color falls back to the default string. A string that parseColor rejects throws,
    // which the catch below turns into the same default.
    Color(android.graphics.Color.parseColor(event.color ?: "#3B7DD8"))
} catch (_: Throwable) {
    Color(0xFF3B7DD8)
}

// Cadre d'un événement à sa couleur : tireté pour un événement importé,
// trait plein sinon.
private val EVENT_DASH = PathEffect.dashPathEffect(floatArrayOf(14f, 10f))

@Composable
private fun EventRow(event: PlanEvent, palette: TabletPalette) {
    val color = eventColor(event)
    val shape = RoundedCornerShape(10.dp)
    // Both strokes are 4 pixels wide, not dp, and the dash draws 14 px then leaves a 10 px gap.
    val strokeStyle =
        if (event.imported) Stroke(width = 4f, pathEffect = EVENT_DASH) else Stroke(width = 4f)
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(shape)
            .drawBehind {
                // Drawn behind the content, using the same 10 dp radius as the clip shape, so the
                // frame follows the card's corners.
                drawRoundRect(
                    color = color,
                    cornerRadius = CornerRadius(10.dp.toPx()),
                    style = strokeStyle,
                )
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // An event without a start reads "Journée". An event with an end shows a range such as
        // 14:00–15:30, and otherwise only its start time is shown.
        val time = when {
            event.start == null -> "Journée"
            event.end != null -> "${event.start.format(timeFormat)}–${event.end.format(timeFormat)}"
            else -> event.start.format(timeFormat)
        }
        Text(
            text = time,
            color = palette.cardMuted,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "🗓 " + event.title,
            color = palette.cardText,
            fontSize = 26.sp,
        )
    }
}
