package fr.alvoro.tablet

import androidx.compose.ui.graphics.Color

/** Colors for the card and the tablet header, plus a glow color. */
data class TabletPalette(
    val card: Color,
    val cardText: Color,
    val cardMuted: Color,
    val header: Color,
    val headerText: Color,
    val glow: Color,
)
