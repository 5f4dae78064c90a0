/*
 * Selectable visual styles, each with a stored key, a display label and a short description; of
 * maps a saved key back to a style.
 */
package fr.alvoro.tablet

enum class TabletStyle(val key: String, val label: String, val hint: String) {
    ADDON("addon", "Add-on HA", "Cartes blanches, bandeau vert clair"),
    SOMBRE("sombre", "Sombre", "Cartes sombres, texte clair"),
    ARDOISE("ardoise", "Ardoise", "Cartes gris bleuté, bandeau acier"),
    FORET("foret", "Forêt", "Cartes crème, bandeau vert tendre"),
    SABLE("sable", "Sable", "Cartes ivoire, bandeau terracotta clair"),
    MINUIT("minuit", "Minuit", "Cartes noires, bandeau violet profond");

    companion object {
        /**
         * Matching is exact and case-sensitive, and an unknown key falls back to ADDON, so this
         * never throws.
         */
        fun of(key: String): TabletStyle = entries.firstOrNull { it.key == key } ?: ADDON
    }
}
