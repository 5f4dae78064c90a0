package fr.alvoro.tablet

/**
 * De quoi l'écran doit avoir l'air : quel jeu d'icônes et quel fond d'écran.
 */
data class Appearance(
    val style: TabletStyle = TabletStyle.ADDON,
    val wallpaper: TabletWallpaper = TabletWallpaper.NETWORK,
)
