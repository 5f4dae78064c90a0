/*
 * Maps each interface style to its colour palette and each wallpaper to a readable text colour,
 * and lists the ready-made looks that pair a style with a wallpaper. TabletWallpaperView picks a
 * drawing routine for the chosen wallpaper: a plain fill or gradient, a seeded network of points,
 * stacked hills, or a starry sky. The network and star positions come from fixed-seed generators
 * and are kept in remember, so they do not move between recompositions. Positions are stored as
 * 0..1 fractions and multiplied by the canvas size at each draw, so the pattern stretches to any
 * screen. Appearance is the chosen pair of style and wallpaper.
 */
package fr.alvoro.tablet

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.hypot
import kotlin.math.max
import kotlin.random.Random

/**
 * De quoi l'écran doit avoir l'air : quel jeu d'icônes et quel fond d'écran.
 */
data class Appearance(
    val style: TabletStyle = TabletStyle.ADDON,
    val wallpaper: TabletWallpaper = TabletWallpaper.NETWORK,
)

/** Palette de l'interface selon le style choisi. */
fun TabletStyle.palette(): TabletPalette = when (this) {
    // Arguments are positional, so their order must match the TabletPalette constructor. A new
    // TabletStyle value must get its own branch here, because the when has no else branch.
    TabletStyle.ADDON -> TabletPalette(
        Color.White,
        Color(0xFF1F2933),
        Color(0xFF7B8794),
        Color(0xFFD5ECDC),
        Color(0xFF1F2933),
        Color(0xFF22D3EE),
    )
    TabletStyle.SOMBRE -> TabletPalette(
        Color(0xFF1E2A33),
        Color(0xFFF1F5F9),
        Color(0xFF9AA5B1),
        Color(0xFF26414A),
        Color(0xFFF1F5F9),
        Color(0xFF22D3EE),
    )
    TabletStyle.ARDOISE -> TabletPalette(
        Color(0xFF263340),
        Color(0xFFEEF2F5),
        Color(0xFF9AA9B5),
        Color(0xFF3A4B5A),
        Color(0xFFFFFFFF),
        Color(0xFFFFB74D),
    )
    TabletStyle.FORET -> TabletPalette(
        Color(0xFFF3F6EF),
        Color(0xFF1F2D25),
        Color(0xFF5E6F63),
        Color(0xFFCFE3D3),
        Color(0xFF1F2D25),
        Color(0xFFC9A24B),
    )
    TabletStyle.SABLE -> TabletPalette(
        Color(0xFFFFFBF5),
        Color(0xFF3A2A20),
        Color(0xFF7E6B5C),
        Color(0xFFF2D9C6),
        Color(0xFF3A2A20),
        Color(0xFFE07B50),
    )
    TabletStyle.MINUIT -> TabletPalette(
        Color(0xFF15151F),
        Color(0xFFEDEAFF),
        Color(0xFF9B96C4),
        Color(0xFF2A2450),
        Color(0xFFEDEAFF),
        Color(0xFFA99BFF),
    )
}

/** Modèles d'interface prêts à l'emploi, chacun associant un style et un fond. */
val TABLET_LOOKS = listOf(
    TabletLook("Add-on HA", "Le style d'origine", Appearance(TabletStyle.ADDON, TabletWallpaper.NETWORK)),
    TabletLook("Ardoise", "Gris bleuté, réseau ambre", Appearance(TabletStyle.ARDOISE, TabletWallpaper.ARDOISE)),
    TabletLook("Forêt", "Collines vertes, cartes crème", Appearance(TabletStyle.FORET, TabletWallpaper.FORET)),
    TabletLook("Sable", "Dunes chaudes, terracotta", Appearance(TabletStyle.SABLE, TabletWallpaper.SABLE)),
    TabletLook("Minuit", "Ciel étoilé, violet", Appearance(TabletStyle.MINUIT, TabletWallpaper.MINUIT)),
)

/** Couleur du texte par-dessus le fond d'écran donné (lisible dessus). */
fun TabletWallpaper.textOnWallpaper(): Color = when (this) {
    // Only the two light wallpapers get dark text. Every other wallpaper, including any added
    // later, falls through to white.
    TabletWallpaper.LIGHT -> Color(0xFF1F2933)   // ciel clair → texte sombre
    TabletWallpaper.SABLE -> Color(0xFF3A2A20)   // dunes claires → texte sombre
    else -> Color.White
}

/** Dessine le fond d'écran donné. */
@Composable
fun TabletWallpaperView(wallpaper: TabletWallpaper, modifier: Modifier = Modifier.fillMaxSize()) {
    // NETWORK and ARDOISE share one drawing routine, as do FORET and SABLE. Only their colours
    // differ, passed in as arguments.
    when (wallpaper) {
        TabletWallpaper.DARK -> Box(modifier.background(Color(0xFF14202B)))
        TabletWallpaper.LIGHT -> Box(
            modifier.background(Brush.verticalGradient(listOf(Color(0xFFDCE8F2), Color(0xFFF5F8FB))))
        )
        // Réseau de l'add-on.
        TabletWallpaper.NETWORK -> NetworkWallpaper(
            modifier, Color(0xFF052B36), Color(0xFF0A6672),
            Color(0x3322D3EE), Color(0x6622D3EE), Color(0xFF22E5F0)
        )
        // Ardoise : même réseau, en gris-bleu + ambre.
        TabletWallpaper.ARDOISE -> NetworkWallpaper(
            modifier, Color(0xFF1C252C), Color(0xFF2E3B46),
            Color(0x33FFB74D), Color(0x66FFB74D), Color(0xFFFFB74D)
        )
        // Forêt : collines vertes superposées.
        TabletWallpaper.FORET -> HillsWallpaper(
            modifier, Color(0xFF0E1F18), Color(0xFF1F3B2D),
            listOf(Color(0x402E6B4F), Color(0x553F8A66), Color(0x660B1F15))
        )
        // Sable : dunes superposées.
        TabletWallpaper.SABLE -> HillsWallpaper(
            modifier, Color(0xFFF8EBDD), Color(0xFFEBD3B9),
            listOf(Color(0x55D9A47F), Color(0x55C98A5E), Color(0x66B5532E))
        )
        // Minuit : ciel étoilé.
        TabletWallpaper.MINUIT -> NightWallpaper(modifier)
    }
}

@Composable
private fun NetworkWallpaper(
    modifier: Modifier,
    bgTop: Color, bgBottom: Color, edge: Color, dot: Color, dotBright: Color,
) {
    val points = remember { network() } // semé → la même constellation à chaque recomposition
    Canvas(
        modifier.background(Brush.verticalGradient(listOf(bgTop, bgBottom)))
    ) {
        // For each point, the two nearest others by Euclidean distance are found in 0..1 space.
        // With 46 points, that is 46 sorts of 45 candidates on every draw. A pair that are each
        // other's nearest neighbour gets the same segment drawn twice. Lines are drawn before the
        // dots so that the dots sit on top.
        points.forEachIndexed { i, p ->
            // Les 2 plus proches de chaque point, reliées par un segment.
            points.filterIndexed { j, _ -> j != i }
                .sortedBy { q -> hypot(q.first - p.first, q.second - p.second) }
                .take(2)
                .forEach { q ->
                    drawLine(
                        color = edge,
                        start = Offset(p.first * size.width, p.second * size.height),
                        end = Offset(q.first * size.width, q.second * size.height),
                        strokeWidth = 1.5f,
                    )
                }
        }
        // Every seventh index is bright, starting at 0, so with 46 points, indices 0, 7 … 42 give
        // 7 larger dots.
        points.forEachIndexed { i, p ->
            val bright = i % 7 == 0
            drawCircle(
                color = if (bright) dotBright else dot,
                radius = if (bright) 6f else 3f,
                center = Offset(p.first * size.width, p.second * size.height),
            )
        }
    }
}

@Composable
private fun HillsWallpaper(modifier: Modifier, skyTop: Color, skyBottom: Color, layers: List<Color>) {
    Canvas(
        modifier.background(Brush.verticalGradient(listOf(skyTop, skyBottom)))
    ) {
        // Each layer sits lower than the previous one and is painted over it. For three layers,
        // the base lines fall at 0.55, 0.69 and 0.83 of the height. Every layer has a wave
        // amplitude of 0.07 of the height.
        layers.forEachIndexed { i, c ->
            hill(c, size.height * (i * 0.14f + 0.55f), size.height * 0.07f, i)
        }
    }
}

/** Une chaîne de collines ondulées (courbes de Bézier) remplissant le bas de l'écran. */
private fun DrawScope.hill(color: Color, baseY: Float, amp: Float, phase: Int) {
    // The width is split into n equal segments, one bump per segment.
    val n = 4 // nombre de bosses par couche
    val w = size.width / n
    val path = Path().apply {
        moveTo(0f, size.height)
        lineTo(0f, baseY)
        for (i in 0 until n) {
            val x = i * w
            // Screen y grows downward, so -amp raises the curve. Adding phase flips the up/down
            // pattern from one layer to the next, which offsets neighbouring layers. Both control
            // points share the same offset, so the bump's peak at the segment midpoint reaches 3/4
            // of amp. For example, amp = 56 px gives a 42 px bump.
            val up = if ((i + phase) % 2 == 0) -amp else amp
            cubicTo(x + 0.33f * w, baseY + up, x + 0.66f * w, baseY + up, x + w, baseY)
        }
        // Going down the right edge and closing back to the start encloses everything below the
        // wave, so the fill reaches the bottom of the screen.
        lineTo(size.width, size.height)
        close()
    }
    drawPath(path, color)
}

@Composable
private fun NightWallpaper(modifier: Modifier) {
    val stars = remember { stars() }
    // The radial glow is drawn before the stars so that they stay visible on top of it. Its radius
    // is 0.8 of the larger side, so it fades out well before covering the opposite corner.
    Canvas(modifier.background(Color(0xFF08080E))) {
        // Lueur violette en haut à droite.
        drawRect(
            brush = Brush.radialGradient(
                listOf(Color(0xFF2A2060), Color(0x00000000)),
                center = Offset(size.width * 0.75f, size.height * 0.2f),
                radius = 0.8f * max(size.width, size.height),
            )
        )
        // Every ninth star is big, so among 70 stars, indices 0 to 63 give 8 big ones.
        stars.forEachIndexed { i, p ->
            val big = i % 9 == 0
            drawCircle(
                color = Color(if (big) 0xFFE2DDFF else 0x99C9BFFF),
                radius = if (big) 4f else 2f,
                center = Offset(p.first * size.width, p.second * size.height),
            )
        }
    }
}

/** Points du réseau, en fractions 0..1 de la taille (donc redimensionnables à volonté). */
private fun network(): List<Pair<Float, Float>> {
    // The fixed seed yields the same 46 points on every call, so the network looks the same across
    // launches, not only across recompositions.
    val r = Random(7)
    return List(46) { r.nextFloat() to r.nextFloat() }
}

/** Étoiles du ciel de la « Nuit », en fractions 0..1. */
private fun stars(): List<Pair<Float, Float>> {
    // The separate fixed seed keeps the 70 star positions identical on every launch.
    val r = Random(11)
    return List(70) { r.nextFloat() to r.nextFloat() }
}
