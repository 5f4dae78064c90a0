/*
 * The answers of LoginFlow and of the offline cache, and one entry of that cache.
 */
package fr.alvoro.core

/** Issue d'une connexion : session ouverte, compte reconnu hors-ligne, ou refus motivé. */
sealed interface LoginOutcome {
    data class Connected(val session: UserSession) : LoginOutcome
    data class Offline(val account: Account) : LoginOutcome
    data class Refused(val message: String) : LoginOutcome
}

/** Verdict du cache hors-ligne pour un essai. */
sealed interface CacheCheck {
    data class Allowed(val account: Account) : CacheCheck
    data object Unknown : CacheCheck
    data object Expired : CacheCheck
    data object WrongPassword : CacheCheck
}

/** Une connexion mémorisée : l'empreinte du mot de passe, jamais le mot de passe. */
data class CachedLogin(
    val login: String,
    val verifier: String,
    val account: Account,
    val savedAt: Long,
)
