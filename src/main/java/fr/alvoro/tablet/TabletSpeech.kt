/*
 * Wraps Android TextToSpeech to speak French, exposing the engine state through a Compose state so
 * readers of state see updates. Setup is asynchronous: state stays CHECKING until the init
 * callback runs, and speak calls made meanwhile keep only their latest text in pending. The
 * callback sets the final state and replays that text. stop and shutdown drop pending text, and
 * after shutdown the engine is null, so speak does nothing.
 */
package fr.alvoro.tablet

import android.content.Context
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.mutableStateOf
import java.util.Locale

/**
 * Synthèse vocale locale de la tablette, en français.
 *
 * Note l'état du moteur, dit ce qu'on lui demande s'il peut parler,
 * se tait sinon. Un texte demandé pendant la vérification est gardé
 * et dit dès que le moteur est prêt.
 */
class TabletSpeech(context: Context) {
    private val stateHolder = mutableStateOf(VoiceState.CHECKING)

    val state: VoiceState
        get() = stateHolder.value

    private var engine: TextToSpeech? = null
    private var pending: String? = null

    init {
        engine = TextToSpeech(context.applicationContext) { status ->
            val tts = engine
            // tts is null if the callback runs before the assignment completes or after shutdown,
            // and that counts as a failure.
            if (status != TextToSpeech.SUCCESS || tts == null) {
                setState(VoiceState.ENGINE_FAILED)
                return@TextToSpeech
            }
            tts.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            // Missing voice data and an unsupported language get separate states, so the UI can
            // tell them apart.
            val resolved = when (tts.setLanguage(Locale.FRANCE)) {
                TextToSpeech.LANG_MISSING_DATA -> VoiceState.MISSING_DATA
                TextToSpeech.LANG_AVAILABLE,
                TextToSpeech.LANG_COUNTRY_AVAILABLE,
                TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE -> VoiceState.READY
                else -> VoiceState.UNSUPPORTED
            }
            setState(resolved)
            // Replayed after setState so speak sees the final state; unless it is READY, the text
            // is dropped.
            val toSpeak = pending
            if (toSpeak != null) {
                pending = null
                speak(toSpeak)
            }
        }
    }

    private fun setState(value: VoiceState) {
        stateHolder.value = value
    }

    /** Dit le texte, ou le garde le temps de savoir où on en est. */
    fun speak(text: String) {
        when (state) {
            // Overwrites, so only the last text asked while checking is spoken.
            VoiceState.CHECKING -> pending = text
            // QUEUE_FLUSH cuts off any utterance still playing, and every utterance reuses the
            // same id.
            VoiceState.READY -> engine?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "haa-question")
            else -> Unit
        }
    }

    fun stop() {
        pending = null
        engine?.stop()
    }

    fun shutdown() {
        pending = null
        engine?.stop()
        // Stopping before shutdown ends current speech first; clearing engine turns later speak
        // and stop calls into no-ops.
        engine?.shutdown()
        engine = null
    }
}
