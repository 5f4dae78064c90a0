/*
 * Shows one full screen at a time, picked from the view model's current Ui value, and sends every
 * tap back to a view model call. AidantRoot collects four state flows: ui, busy, formError and
 * forgotFeedback. It then switches between loading, onboarding, home, incoming call, in-call and
 * call-ended screens. Screens get only plain values and callbacks, so any change of call state
 * goes through the view model and comes back as a new Ui emission. CallButton is the shared round,
 * labelled button used by the incoming-call screen.
 */
package fr.alvoro.aidant

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import fr.alvoro.core.HaaSizes
import fr.alvoro.core.HaaSpacing
import fr.alvoro.core.HaaTheme

@Composable
private fun AidantRoot(viewModel: AidantViewModel) {
    // collectAsState turns each flow into Compose state, so any new emission recomposes AidantRoot
    // and picks the screen again.
    val ui by viewModel.ui.collectAsState()
    val busy by viewModel.busy.collectAsState()
    val formError by viewModel.formError.collectAsState()
    val forgot by viewModel.forgotFeedback.collectAsState()

    Scaffold(modifier = Modifier.fillMaxSize()) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Binding ui to the local current is needed because a delegated property cannot be
            // smart-cast. It lets the Incoming, InCall and CallEnded branches read their fields,
            // and their lambdas capture that exact state object rather than whatever ui holds at
            // tap time.
            when (val current = ui) {
                // Merging descendants into a polite live region lets screen readers announce the
                // loading text when it appears, without cutting off other speech.
                Ui.Loading -> Box(
                    modifier = Modifier.fillMaxSize().semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Chargement…", style = MaterialTheme.typography.titleMedium)
                }
                // Onboarding and Home receive the same busy, formError and forgotFeedback values,
                // so both screens show whatever the view model last emitted on those flows.
                Ui.Onboarding -> OnboardingScreen(
                    busy = busy, formError = formError, forgotFeedback = forgot,
                    onPair = { url, code -> viewModel.pairWithSeniorServer(url, code) },
                    onForgot = { viewModel.whatIsMyServerAddress() },
                )
                Ui.Home -> HomeScreen(
                    busy = busy, formError = formError, forgotFeedback = forgot,
                    onOnline = { viewModel.requestNotificationPermissionIfNeeded(); viewModel.goOnline() },
                    onOffline = { viewModel.goOffline() },
                    onForum = { viewModel.refreshForumLoop() },
                    onForgot = { viewModel.whatIsMyServerAddress() },
                    onReset = { viewModel.resetForThisDevice() },
                )
                is Ui.Incoming -> IncomingScreen(
                    from = current.from,
                    onAccept = { viewModel.accept(current) },
                    onDecline = { viewModel.decline(current) },
                )
                is Ui.InCall -> InCallScreen(
                    from = current.from,
                    onHangup = { viewModel.hangup(current.sessionId) },
                )
                is Ui.CallEnded -> CallEndedScreen(
                    senior = current.senior,
                    reason = current.reason,
                    unanswered = current.unanswered,
                    onDone = { viewModel.dismissCallEnded() },
                )
            }
        }
    }
}

/**
 * Caller screen with an avatar circle, the caller name, and decline and accept buttons side by
 * side, spaced twice the xl gap apart.
 */
@Composable
private fun IncomingScreen(from: String, onAccept: () -> Unit, onDecline: () -> Unit) {
    val colors = HaaTheme.colors
    val scheme = MaterialTheme.colorScheme
    Column(
        modifier = Modifier.fillMaxSize().padding(HaaSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(HaaSpacing.xl, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(HaaSizes.avatar).clip(CircleShape).background(scheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) { Text("👤", style = MaterialTheme.typography.headlineSmall) }
        Text("Appel de", style = MaterialTheme.typography.bodyLarge, color = scheme.onSurfaceVariant)
        Text(from, style = MaterialTheme.typography.headlineSmall)
        // Refuser à gauche, Décrocher à droite.
        Row(horizontalArrangement = Arrangement.spacedBy(2 * HaaSpacing.xl), verticalAlignment = Alignment.Top) {
            // Decline uses the theme's offline colour and accept uses success, so the two actions
            // differ by colour as well as position.
            CallButton(glyph = "✕", label = "Refuser", color = colors.offline, onClick = onDecline)
            CallButton(glyph = "📞", label = "Décrocher", color = colors.success, onClick = onAccept)
        }
    }
}

// Bouton WeChat-like : cercle coloré + glyphe, libellé AU-DESSOUS (lisible pour un senior). Cible tactile XL.
@Composable
private fun CallButton(
    glyph: String,
    label: String,
    color: Color,
    size: Dp = HaaSizes.avatar,
    labelColor: Color = Color.Unspecified,
    onClick: () -> Unit,
) {
    // The coloured circle alone is clickable, with Role.Button and the label as click label, so
    // screen readers announce the action. The label text under it is not a tap target. The size
    // defaults to the avatar size. With Color.Unspecified, the label falls back to the style's or
    // the surrounding content colour.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
    ) {
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(color)
                .clickable(role = Role.Button, onClickLabel = label, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph is always white, so every color passed in must contrast with white.
            Text(glyph, color = Color.White, style = MaterialTheme.typography.headlineSmall)
        }
        Text(label, style = MaterialTheme.typography.titleMedium, color = labelColor)
    }
}

/**
 * Active-call screen that tells the helper how to guide the other person and offers a single
 * hang-up action.
 */
@Composable
private fun InCallScreen(from: String, onHangup: () -> Unit) {
    val colors = HaaTheme.colors
    // Fond de session + texte blanc, distinct des surfaces neutres (appel entrant / terminé).
    Column(
        modifier = Modifier.fillMaxSize().background(colors.session).padding(HaaSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(HaaSpacing.xl, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // White text is readable only because the column is painted with colors.session before
        // padding, so the background fills the whole screen.
        Text("📞  Appel en cours", style = MaterialTheme.typography.headlineSmall, color = Color.White)
        Text("Avec $from — montrez votre écran pour guider étape par étape.", style = MaterialTheme.typography.bodyLarge, color = Color.White)
        Text(
            "Si vous ne le voyez pas, dites d'appuyer sur « Autoriser » dans la petite fenêtre qui vient de s'ouvrir.",
            style = MaterialTheme.typography.bodyMedium,
            color = Color.White,
        )
        AidOutlinedButton(text = "📞  Raccrocher", onClick = onHangup, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Closing screen after a call. unanswered picks between the missed-call and normal wording, and
 * reason is shown only in the normal case.
 */
@Composable
private fun CallEndedScreen(senior: String, reason: String, unanswered: Boolean, onDone: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    // The badge uses RoundedCornerShape(50), which is 50 percent per corner and so draws a circle
    // like the other avatars.
    Column(
        modifier = Modifier.fillMaxSize().padding(HaaSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(HaaSpacing.lg, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Icône d'échec ⚠ (pas une coche) si l'appel n'a PAS abouti.
        Box(
            modifier = Modifier
                .size(HaaSizes.avatar)
                .clip(RoundedCornerShape(50))
                .background(if (unanswered) HaaTheme.colors.offline else HaaTheme.colors.success),
            contentAlignment = Alignment.Center,
        ) {
            // unanswered = true gives a white ⚠ on the offline colour; false gives a white ✓ on
            // the success colour.
            Text(
                if (unanswered) "⚠" else "✓",
                color = Color.White, style = MaterialTheme.typography.headlineLarge,
            )
        }
        // Appel manqué : alerte ; sinon « Appel terminé avec X. » + raison éventuelle.
        if (unanswered) {
            Text("Appel manqué ⚠", style = MaterialTheme.typography.headlineSmall, color = scheme.error)
            Text("$senior n'a pas répondu. Il verra l'alerte au bip.", style = MaterialTheme.typography.bodyLarge, color = scheme.onSurfaceVariant)
        } else {
            Text("Appel terminé", style = MaterialTheme.typography.headlineSmall)
            // A blank reason, empty or spaces only, is dropped. For example, senior "S" with
            // reason "Connexion perdue." gives "Appel terminé avec S. Connexion perdue.", and with
            // reason " " gives "Appel terminé avec S."
            Text(
                if (reason.isBlank()) "Appel terminé avec $senior." else "Appel terminé avec $senior. $reason",
                style = MaterialTheme.typography.bodyLarge, color = scheme.onSurfaceVariant,
            )
        }
        // heightIn sets only a minimum of pillHeight, so the button keeps a large tap target but
        // can grow with larger font scales.
        AidFilledButton(
            text = "Terminé", onClick = onDone,
            modifier = Modifier.fillMaxWidth().heightIn(min = HaaSizes.pillHeight),
        )
    }
}
