package fr.alvoro.creator

import androidx.compose.runtime.Composable
import java.time.LocalDate

/** SKELETON (contract only). */
enum class CreatorTab { TASKS, EVENTS, SENSORS }

@Composable
fun CreatorScreen(
    api: CreatorApi,
    onClose: () -> Unit,
    keeper: UnsentKeeper? = null,
    start: CreatorTab = CreatorTab.TASKS,
): Unit = TODO()

@Composable
fun MonthPickerDialog(
    initialMonth: LocalDate,
    today: LocalDate,
    hasEntries: (LocalDate) -> Boolean,
    onPick: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
): Unit = TODO()
