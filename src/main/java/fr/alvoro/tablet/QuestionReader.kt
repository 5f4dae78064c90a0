/*
 * Speaks a question, then repeats it on a timer through `spokenText`. `enabled`, `prompt` and
 * `intervalMs` are re-read on every round, so changed settings apply from the next repetition.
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
            wait(intervalMs().coerceAtLeast(10_000))
        }
    }
}
