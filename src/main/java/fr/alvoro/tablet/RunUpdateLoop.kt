package fr.alvoro.tablet

/** Coroutine lancée par start() : exécute la boucle de mise à jour du modèle. */
internal suspend fun TabletViewModel.runUpdateLoop() = updateLoop()
