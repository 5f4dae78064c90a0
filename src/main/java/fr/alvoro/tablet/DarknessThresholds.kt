/*
 * The darkness thresholds that a calibration proposes, and how they come from the light readings
 * taken in the dark room.
 */
package fr.alvoro.tablet

/** Seuils d'obscurité : luminosité médiane et hystérésis arrêt / reprise, en lux. */
// Public, like Calibration.Done that carries them.
data class DarknessThresholds(val medianLux: Float, val stopLux: Float, val resumeLux: Float)

/** En dessous de ce nombre de lectures, la mesure n'est pas retenue. */
private const val MIN_DARK_SAMPLES = 10

/**
 * Propose des seuils à partir des lectures prises lumière éteinte : la pièce est sombre tant que
 * la lumière reste sous la médiane mesurée plus 3 lx, et redevient claire au double de ce seuil.
 * Null quand le capteur n'a presque rien renvoyé.
 */
internal fun darknessThresholds(samples: List<Float>): DarknessThresholds? {
    if (samples.size < MIN_DARK_SAMPLES) return null
    val sorted = samples.sorted()
    // The upper middle value for an even count, so a few bright readings do not pull it down.
    val median = sorted[sorted.size / 2]
    val stop = median + 3f
    return DarknessThresholds(median, stop, stop * 2f)
}
