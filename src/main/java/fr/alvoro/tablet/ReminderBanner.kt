/*
 * Shows an event reminder as a card, optionally speaks it, and calls onDone after a fixed delay. A
 * speech engine is created only if TTS is enabled when the banner first composes, and it is shut
 * down when the banner leaves composition. The timed effect is keyed on the reminder, so a new
 * reminder restarts the countdown.
 */
package fr.alvoro.tablet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Time in milliseconds from the effect's start until onDone runs; the speech call is not waited
 * for in any shown way.
 */
private const val EVENT_REMINDER_MS = 10_000L

/**
 * Bandeau de rappel d'événement : annonce vocale du rappel,
 * puis disparaît après un court délai.
 * Visuel seul quand la lecture vocale est désactivée.
 */
@Composable
fun EventReminderBanner(
    reminder: EventReminder,
    config: TabletConfig,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // remember has no keys, so the ttsEnabled choice made at first composition stays for the
    // banner's lifetime.
    val speech = remember { if (config.ttsEnabled) TabletSpeech(context) else null }
    DisposableEffect(speech) {
        onDispose { speech?.shutdown() }
    }
    // If the banner leaves composition before the delay ends, this coroutine is cancelled and
    // onDone is never called.
    LaunchedEffect(reminder) {
        speech?.speak("${reminder.title}. ${reminder.text}")
        delay(EVENT_REMINDER_MS)
        onDone()
    }
    val scheme = MaterialTheme.colorScheme
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        shape = MaterialTheme.shapes.medium,
        color = scheme.primaryContainer,
        shadowElevation = 8.dp,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                "🗓 ${reminder.title}",
                color = scheme.onPrimaryContainer,
                style = MaterialTheme.typography.headlineSmall,
            )
            // A blank body hides the second line, though the spoken text still joins the title and
            // body.
            if (reminder.text.isNotBlank()) {
                Text(
                    reminder.text,
                    color = scheme.onPrimaryContainer,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}
