/*
 * Builds the sentence read aloud for a question and bounds the repeat interval; for example,
 * `clampTtsSeconds` turns 5 into 10 and 900 into 600.
 */
@file:JvmName("QuestionReaderKt")

package fr.alvoro.tablet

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
