/*
 * Compose effect result that shuts down the TabletSpeech instance when the effect is disposed.
 */
package fr.alvoro.tablet

import androidx.compose.runtime.DisposableEffectResult

private class VoiceSpeechDisposable(
    private val speech: TabletSpeech,
) : DisposableEffectResult {
    override fun dispose() {
        speech.shutdown()
    }
}
