/*
 * Suspends 900 ms, then releases the ToneGenerator so its audio resources are freed.
 */
package fr.alvoro.tablet

import android.media.ToneGenerator

import kotlinx.coroutines.delay

internal suspend fun releaseToneAfterDelay(tone: ToneGenerator) {
    delay(900)
    tone.release()
}
