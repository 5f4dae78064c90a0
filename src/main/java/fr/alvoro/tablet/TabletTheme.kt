/*
 * Fixed dark palette and large text sizes used by the Compose UI. Colours are opaque ARGB values,
 * and sizes are in sp, so they scale with the system font setting.
 */
package fr.alvoro.tablet

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/** Couleurs et tailles de texte de la tablette. */
object TabletTheme {
    val background = Color(0xFF000000)
    val textPrimary = Color(0xFFFFFFFF)
    val textSecondary = Color(0xFF9E9E9E)
    val accentOk = Color(0xFF2E7D32)
    val accentWarning = Color(0xFFEF6C00)
    val accentAlert = Color(0xFFC62828)
    val surface = Color(0xFF1E1E1E)

    val titleSize = 44.sp
    val bodySize = 30.sp
    val smallSize = 18.sp
    val answerSize = 56.sp
}
