package fr.alvoro.tablet

// Délai maximal pour la Box, en millisecondes.
private const val BOX_TIMEOUT_MS = 4000L
