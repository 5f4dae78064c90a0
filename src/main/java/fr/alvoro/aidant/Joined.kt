package fr.alvoro.aidant

/** Salle, jeton et identifiant d'appel d'un appel rejoint. */
internal data class Joined(val room: String, val token: String, val callId: String? = null)
