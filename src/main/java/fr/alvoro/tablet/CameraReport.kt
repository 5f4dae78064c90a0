/*
 * One presence report for the box: present, absent, or paused with the reason of the pause.
 */
package fr.alvoro.tablet

/**
 * Rapport de la caméra : [state] vaut "present", "absent" ou "paused" ; [reason] ("off", "call",
 * "dark") n'accompagne que la pause.
 */
data class CameraReport(val state: String, val reason: String? = null)
