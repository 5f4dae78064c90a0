package fr.alvoro.tablet

/** Coroutine lancée par start() : exécute la boucle d'appel du modèle. */
internal suspend fun TabletViewModel.runCallLoop() = callLoop()
