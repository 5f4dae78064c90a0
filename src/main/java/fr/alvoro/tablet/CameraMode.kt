/*
 * A sealed camera state in which only Paused carries data, its reason.
 */
package fr.alvoro.tablet

/**
 * État de la caméra : active, ou en pause avec la raison de la pause.
 */
sealed interface CameraMode {
    data object Active : CameraMode
    data class Paused(val reason: String) : CameraMode
}
