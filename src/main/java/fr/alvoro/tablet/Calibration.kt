/*
 * Models calibration progress as a sealed state, so consumers must handle every case; only Done
 * carries thresholds.
 */
package fr.alvoro.tablet

/**
 * État d'une calibration : au repos, en mesure, terminée avec les seuils trouvés, ou échouée.
 */
sealed interface Calibration {
    data object Idle : Calibration
    data class Measuring(val secondsLeft: Int) : Calibration
    data class Done(val thresholds: DarknessThresholds) : Calibration
    data class Failed(val message: String) : Calibration
}
