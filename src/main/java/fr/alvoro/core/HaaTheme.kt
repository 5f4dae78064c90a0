/*
 * The shared look of both apps: the colours that name a state (offline, success, a call) and
 * those of the full-screen call, and the spacings and sizes that keep touch targets large.
 */
package fr.alvoro.core

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Couleurs propres à l'application. */
data class HaaColors(
    val offline: Color,
    val success: Color,
    val session: Color,
    val kioskBackground: Color,
    val kioskYes: Color,
    val kioskNo: Color,
    val kioskText: Color,
)

object HaaTheme {
    val colors = HaaColors(
        offline = Color(0xFFC62828),
        success = Color(0xFF2E7D32),
        session = Color(0xFF1565C0),
        kioskBackground = Color(0xFF101820),
        kioskYes = Color(0xFF2E7D32),
        kioskNo = Color(0xFFC62828),
        kioskText = Color.White,
    )
}

object HaaSpacing {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
}

object HaaSizes {
    /** Cible tactile minimale. */
    val touch = 56.dp
    val avatar = 96.dp
    val pillHeight = 40.dp
    val roundButton = 72.dp
    val callActionButton = 56.dp
    val selfViewWidth = 96.dp
    val selfViewHeight = 128.dp
    val selfViewLandscapeWidth = 128.dp
    val selfViewLandscapeHeight = 96.dp
}
