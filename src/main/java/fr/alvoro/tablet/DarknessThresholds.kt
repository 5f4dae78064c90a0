package fr.alvoro.tablet

/** Seuils d'obscurité : luminosité médiane et hystérésis arrêt / reprise, en lux. */
internal data class DarknessThresholds(val medianLux: Float, val stopLux: Float, val resumeLux: Float)
