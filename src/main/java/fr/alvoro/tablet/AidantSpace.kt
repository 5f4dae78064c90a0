/*
 * Shows the caregiver space on the tablet: on entry it asks the view model to open an intervention
 * with the session's token, and it ends that intervention whenever the screen leaves composition.
 * While the intervention is open, a polling loop sends the caregiver back to the profile after too
 * long without touches. The same loop sends heartbeats to the box and leaves when the box stops
 * accepting them. Every touch on the screen updates a shared last-touch time that this loop reads.
 * Reminder notices from the view model appear as a banner that dismisses itself, unless popups are
 * switched off.
 */
package fr.alvoro.tablet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.alvoro.creator.CreatorApi
import fr.alvoro.creator.CreatorScreen
import kotlinx.coroutines.delay

/** Heartbeat cadence. */
private const val HEARTBEAT_MS = 30_000L
/**
 * Timeouts are only checked on this tick, so an inactivity return can come up to ten seconds after
 * the limit.
 */
private const val IDLE_CHECK_MS = 10_000L

/** A heartbeat is only sent when the screen was touched within this window. */
private const val RECENT_TOUCH_MS = 60_000L

/** How long a reminder banner stays on screen before it is dismissed. */
private const val REMINDER_BANNER_MS = 10_000L

/**
 * onBack gets a reason text only for automatic returns; user-driven returns pass null.
 */
@Composable
fun AidantSpace(
    viewModel: TabletViewModel,
    access: MenuAccess,
    onExit: () -> Unit,
    onBack: (reason: String?) -> Unit,
) {
    val intervention by viewModel.intervention.collectAsStateWithLifecycle()
    val notice by viewModel.notice.collectAsStateWithLifecycle()
    var failure by remember { mutableStateOf<String?>(null) }
    var popups by remember { mutableStateOf(true) }
    // Starts at composition time, so idleness is counted from the moment the space opens, not from
    // the first touch.
    var lastTouch by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val session = access.session

    // Open the intervention, which suspends the escalation; without a session
    // or an answer from the box the failure is shown instead.
    LaunchedEffect(Unit) {
        if (session == null) {
            failure = "Connexion au serveur ou au boîtier nécessaire."
            return@LaunchedEffect
        }
        try {
            viewModel.startIntervention(session)
        } catch (e: Exception) {
            failure = e.message
                ?: "Le boîtier ne répond pas : impossible de suspendre l'escalade."
        }
    }
    // Runs on every way out of the screen, including onBack and onExit, so the intervention never
    // outlives this space.
    DisposableEffect(Unit) { onDispose { viewModel.endIntervention() } }

    // While an intervention is open: go back after the configured inactivity,
    // and send a heartbeat to the box when the screen was touched recently.
    // If the box reports the intervention as ended, go back as well.
    LaunchedEffect(intervention != null) {
        if (intervention == null) return@LaunchedEffect
        var lastBeat = System.currentTimeMillis()
        while (true) {
            delay(IDLE_CHECK_MS)
            val now = System.currentTimeMillis()
            val idle = now - lastTouch
            // Read on every tick, so a changed setting applies to the running loop. With a 5
            // minute limit, idle must exceed 300000 ms.
            val limitMinutes = viewModel.interventionTimeoutNowMinutes
            if (idle > limitMinutes * 60_000L) {
                onBack("Retour automatique : inactivité de $limitMinutes min.")
                return@LaunchedEffect
            }
            // The heartbeat fires at most every 30 s, measured from the loop's start or the
            // previous beat rather than from the last touch.
            if (now - lastBeat >= HEARTBEAT_MS) {
                lastBeat = now
                // No heartbeat is sent when the last touch is 60 s old or more. A false answer
                // from interventionActivity leaves the loop and falls through to the box-ended
                // return below.
                if (idle < RECENT_TOUCH_MS && !viewModel.interventionActivity()) break
            }
        }
        onBack("Le boîtier a mis fin à l'intervention (inactivité).")
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            // Any touch counts as activity; events are observed in the initial
            // pass and left to the content.
            .pointerInput(Unit) {
                // Waits for events in the initial pass and never consumes them, so buttons and the
                // creator content still receive every touch.
                awaitPointerEventScope {
                    while (true) {
                        awaitPointerEvent(PointerEventPass.Initial)
                        lastTouch = System.currentTimeMillis()
                    }
                }
            },
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "Espace aidant — ${access.account.displayName}",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    if (failure != null) "⚠ $failure" else "🛡 Escalade suspendue",
                    color = if (failure != null) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Switch(checked = popups, onCheckedChange = { popups = it })
                Text("Popups", style = MaterialTheme.typography.bodyMedium)
                Button(onClick = onExit) { Text("Quitter la page") }
            }
            if (session != null && failure == null) {
                // A new CreatorApi is built only when the session token changes, not on each
                // recomposition.
                val api = remember(session.token) {
                    CreatorApi(viewModel.boxBaseUrl(), session.token)
                }
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // The callback passed here returns to the profile with no reason, like the
                    // fallback button.
                    CreatorScreen(api, { onBack(null) })
                }
            } else {
                Button(onClick = { onBack(null) }, Modifier.fillMaxWidth()) {
                    Text("Revenir au profil")
                }
            }
        }
        // Copied to a local value so the null check can smart-cast the delegated state.
        val shown = notice
        if (popups && shown != null) {
            // Keyed on the notice, so a new notice restarts the 10 s timer. If popups are switched
            // off first, the effect is cancelled without dismissing. The notice then stays pending
            // and shows again with a fresh timer when popups are switched back on.
            LaunchedEffect(shown) {
                delay(REMINDER_BANNER_MS)
                viewModel.dismissNotice()
            }
            ReminderBanner(notice = shown, modifier = Modifier.align(Alignment.TopCenter))
        }
    }
}

/** The reminder banner shown over the top of the screen. */
@Composable
private fun ReminderBanner(notice: NoticeInfo, modifier: Modifier = Modifier) {
    // The title falls back to "Rappel" when it is blank, and the question falls back to a generic
    // task text when it is null.
    val scheme = MaterialTheme.colorScheme
    Surface(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        shape = MaterialTheme.shapes.medium,
        color = scheme.primaryContainer,
        shadowElevation = 6.dp,
    ) {
        Column(
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                "🔔 " + notice.title.ifBlank { "Rappel" },
                color = scheme.onPrimaryContainer,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                notice.question ?: "C'est l'heure d'une tâche prévue.",
                color = scheme.onPrimaryContainer,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
