/*
 * Two private composables build parts of a call screen: a circular button showing a glyph with a
 * small caption under it, and a full-screen notice shown after a lost connection. The notice names
 * the other party through label and offers a redial button only when canRedial is true. Both
 * actions are callbacks from the caller, so dialing and navigation happen elsewhere. Spacing,
 * sizes and colors come from the shared Haa theme objects.
 */
package fr.alvoro.aidant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.alvoro.core.HaaSizes
import fr.alvoro.core.HaaSpacing
import fr.alvoro.core.HaaTheme

// Round call button with a caption beneath it.
@Composable
private fun CallButton(
    glyph: String,
    label: String,
    color: Color,
    size: Dp = HaaSizes.roundButton,
    labelColor: Color = Color.Unspecified,
    onClick: () -> Unit,
) {
    // spacedBy puts an xs gap between the button and its caption, and both are centered
    // horizontally.
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs)) {
        // Modifier.size gives the button the same width and height, so CircleShape draws a true
        // circle. Zero content padding keeps the default button padding from squeezing the glyph
        // inside that fixed square.
        Button(
            onClick = onClick,
            modifier = Modifier.size(size),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(containerColor = color),
            contentPadding = PaddingValues(0.dp),
        ) {
            Text(glyph, style = MaterialTheme.typography.titleLarge)
        }
        // labelColor defaults to Color.Unspecified, so the caption uses the surrounding content
        // color unless the caller sets one.
        Text(label, style = MaterialTheme.typography.bodySmall, color = labelColor)
    }
}

// ── Écran appel interrompu ────────────────────────────────────────────────────

@Composable
private fun InterruptedScreen(
    label: String,
    canRedial: Boolean,
    onCallBack: () -> Unit,
    onClose: () -> Unit,
) {
    val colors = HaaTheme.colors
    // The xl gaps stay fixed, while CenterVertically centers the whole group in the full-height
    // column.
    Column(
        modifier = Modifier.fillMaxSize().padding(HaaSpacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(HaaSpacing.xl, Alignment.CenterVertically),
    ) {
        Text("📵 Appel interrompu", style = MaterialTheme.typography.headlineSmall)
        Text("La connexion avec $label a été perdue.", style = MaterialTheme.typography.bodyLarge)
        // When redial is not allowed, only the close button below remains, so the user always has
        // a way out.
        if (canRedial) {
            Button(
                onClick = onCallBack,
                colors = ButtonDefaults.buttonColors(containerColor = colors.success),
                modifier = Modifier.fillMaxWidth().heightIn(min = HaaSizes.touch),
            ) { Text("📞 Rappeler $label") }
        }
        // heightIn(min = touch) keeps both buttons at least touch-target tall even if their text
        // is short.
        OutlinedButton(
            onClick = onClose,
            modifier = Modifier.fillMaxWidth().heightIn(min = HaaSizes.touch),
        ) { Text("Retour à l'accueil") }
    }
}
