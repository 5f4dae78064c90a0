/*
 * Speaks a question, then repeats it on a timer through `spokenText`. `enabled`, `prompt` and
 * `intervalMs` are re-read on every round, so changed settings apply from the next repetition.
 *
 * Builds the sentence read aloud for a question and bounds the repeat interval; for example,
 * `clampTtsSeconds` turns 5 into 10 and 900 into 600.
 */
package fr.alvoro.tablet

import kotlinx.coroutines.delay

/**
 * Énonce une question tant qu'elle est à l'écran.
 *
 * La question est lue tout de suite, puis répétée à intervalles réguliers
 * tant que la lecture n'est pas annulée.
 */
class QuestionReader(
    private val speak: (String) -> Unit,
    private val enabled: () -> Boolean,
    private val intervalMs: () -> Long,
    private val prompt: () -> String = { "" },
    private val wait: suspend (Long) -> Unit = { delay(it) },
) {
    /**
     * Énonce la question, puis la répète tant que l'écran tient.
     *
     * Ne rend la main qu'annulée : l'écran qui se ferme arrête la boucle.
     */
    suspend fun readWhileVisible(text: String) {
        // A blank question returns at once without speaking; any other text loops until the
        // coroutine is cancelled during `wait`.
        if (text.isBlank()) return
        while (true) {
            if (enabled()) speak(spokenText(text, prompt()))
            // Intervalle minimal de 10 s : une valeur trop petite ne doit pas
            // faire tourner la boucle en continu.
            wait(intervalMs().coerceAtLeast(TTS_MIN_SECONDS * 1000L))
        }
    }
}

/**
 * Joint la question et l'invite en une seule phrase à lire, en ajoutant un point
 * si la question ne se termine pas déjà par une ponctuation.
 */
fun spokenText(question: String, prompt: String): String {
    val q = question.trim()
    val p = prompt.trim()
    // For example, "Tu as mangé" becomes "Tu as mangé. <prompt>", while "Ça va ?" gets no added
    // period.
    if (p.isEmpty()) return q
    val closed = q.lastOrNull() in listOf('?', '!', '.', '\u2026', ':')
    return "$q${if (closed) "" else "."} $p"
}

/** Bornes de l'intervalle, en SECONDES. Les réglages s'expriment en secondes. */
const val TTS_MIN_SECONDS = 10
const val TTS_MAX_SECONDS = 600  // 10 minutes
/**
 * The default lies inside the bounds, so clamping leaves it unchanged.
 */
const val TTS_DEFAULT_SECONDS = 30

/**
 * Ramène une valeur brute à l'intervalle permis.
 */
fun clampTtsSeconds(seconds: Int): Int = seconds.coerceIn(TTS_MIN_SECONDS, TTS_MAX_SECONDS)
