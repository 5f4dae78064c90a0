package fr.alvoro.tablet

/** État d'une étape dans le fil. */
enum class ThreadState { DONE, UPCOMING, LATE }
