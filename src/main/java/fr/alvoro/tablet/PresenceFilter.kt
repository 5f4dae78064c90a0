/*
 * Turns noisy per-frame detections into a steady presence flag with hysteresis. Entry depends on a
 * count over the last `window` frames. Exit depends only on the time since the last positive
 * frame.
 */
package fr.alvoro.tablet

import kotlin.collections.ArrayDeque

/**
 * Filtre les détections successives en présence stable : une personne n'est tenue
 * pour présente qu'une fois vue [needed] fois dans les [window] derniers cadres,
 * et tenue pour partie seulement après [absentAfterMs] sans aucune détection.
 */
class PresenceFilter(
    private val needed: Int = 2,
    private val window: Int = 3,
    private val absentAfterMs: Long = 60_000,
) {
    var present: Boolean = false
        private set
    private val recent = ArrayDeque<Boolean>()
    private var lastPositiveAt: Long? = null

    /** À appeler une fois pour chaque cadre analysé. Renvoie vrai si la personne est considérée là. */
    fun push(positive: Boolean, nowMs: Long): Boolean {
        recent.addLast(positive)
        // With needed 2 and window 3, true, false, true turns presence on at the third push; true,
        // false, false, true does not.
        while (recent.size > window) recent.removeFirst()
        if (positive) lastPositiveAt = nowMs
        if (!present) {
            if (recent.count { it } >= needed) present = true
        } else if (lastPositiveAt == null || nowMs - lastPositiveAt!! >= absentAfterMs) {
            present = false
        }
        return present
    }

    /**
     * Repart de zéro : personne n'est considéré présent.
     */
    fun reset() {
        recent.clear()
        lastPositiveAt = null
        present = false
    }
}

/**
 * Filtre adapté à la cadence d'analyse : avec un capteur de lumière, un cadre toutes les 1,5 s et
 * les réglages par défaut ; sans, un cadre toutes les 30 s, donc une détection suffit pour entrer
 * et l'absence n'est retenue qu'après trois cadres vides.
 */
fun presenceFilterFor(lightSensor: Boolean): PresenceFilter =
    if (lightSensor) PresenceFilter() else PresenceFilter(needed = 1, window = 1, absentAfterMs = 90_000)
