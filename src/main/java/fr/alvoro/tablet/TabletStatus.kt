/*
 * Snapshot of tablet connectivity and status, defaulting to the startup message.
 */
package fr.alvoro.tablet

data class TabletStatus(
    val message: String = "Démarrage…",
    val boxUp: Boolean = false,
    val standalone: Boolean = false,
    val labelError: String? = null,
    val mqtt: Boolean = false,
)
