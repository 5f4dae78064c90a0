/*
 * Turns lux readings into an on/off screen decision using two thresholds, so the state only
 * changes on clear crossings. The active flag is the only state it keeps, and it carries over
 * between update() calls.
 */
package fr.alvoro.tablet

/**
 * Hysteresis on the ambient light that decides whether the display stays on.
 *
 * The display turns off when it gets dark (illuminance below [stopLux]) and only turns
 * back on once it is bright again (at or above [resumeLux]) — the gap between the two
 * thresholds stops it flickering on a fluctuating sensor. [update] takes the latest lux
 * reading and returns the resulting [active] state (true ⇒ screen on).
 *
 * A null reading leaves the display on. New thresholds are applied through [configure].
 */
class LuxGate(stopLux: Float = 5f, resumeLux: Float = 10f) {

    /** Illuminance below which the display turns off (lux). */
    var stopLux: Float = stopLux
        private set

    /** Illuminance at or above which the display turns back on (lux). */
    // Kept no lower than stopLux, here as in configure.
    var resumeLux: Float = maxOf(resumeLux, stopLux)
        private set

    /** Whether the display should be kept on. */
    var active: Boolean = true
        private set

    /** Apply new thresholds; [resumeLux] is kept no lower than [stopLux]. */
    fun configure(stop: Float, resume: Float) {
        // configure() does not reset active; the new thresholds apply from the next update.
        stopLux = stop
        // Example: configure(8f, 3f) stores stop 8 and resume 8, so the gap can close but never
        // inverts.
        resumeLux = maxOf(resume, stop)
    }

    /** Feed the current illuminance and return whether the display should be on. */
    fun update(lux: Float?): Boolean {
        // A missing reading forces the screen on, even if it was off.
        if (lux == null) {
            active = true
        } else if (active && lux < stopLux) {
            active = false
        } else if (!active && lux >= resumeLux) {
            active = true
        }
        return active
    }
}
