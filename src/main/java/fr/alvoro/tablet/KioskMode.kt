/*
 * Lists the two kiosk modes, each with a French display label.
 */
package fr.alvoro.tablet

/** The two kiosk modes. */
enum class KioskMode(val label: String) {
    LIGHT("Léger (épinglage d'écran)"),
    MANAGED("Appareil géré (propriétaire de l'appareil)");
}
