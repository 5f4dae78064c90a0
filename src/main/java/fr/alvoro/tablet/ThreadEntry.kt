package fr.alvoro.tablet

/** Une entrée du fil du jour : une occurrence et son état. */
data class ThreadEntry(
    val occurrence: Occurrence,
    val state: ThreadState,
)
