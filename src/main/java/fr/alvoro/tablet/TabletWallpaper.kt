/*
 * Lists the selectable wallpapers, each with a stored key and a display label; of() maps a stored
 * key back to its entry.
 */
package fr.alvoro.tablet

/** Fonds d'écran proposés, repérés par leur clé. */
enum class TabletWallpaper(val key: String, val label: String) {
    NETWORK("reseau", "Réseau"),
    DARK("uni-sombre", "Uni sombre"),
    LIGHT("clair", "Clair"),
    ARDOISE("ardoise", "Ardoise"),
    FORET("foret", "Forêt"),
    SABLE("sable", "Sable"),
    MINUIT("minuit", "Minuit"),
    ;

    /**
     * Lookup is an exact, case-sensitive key match, so of("Foret") also falls back to NETWORK.
     */
    companion object {
        /** Clé inconnue ou absente : NETWORK par défaut. */
        fun of(key: String?): TabletWallpaper =
            entries.firstOrNull { it.key == key } ?: NETWORK
    }
}
