package fr.alvoro.tablet

/** Erreur de la boîte, en gardant son code. */
class BoxException(val code: Int, message: String) : Exception(message)
