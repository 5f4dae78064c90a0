/*
 * The one error type of the server and box clients: the HTTP status with the message to show, or
 * code 0 when no answer came back at all.
 */
package fr.alvoro.core

/** Échec d'un appel : [code] HTTP, ou 0 quand le serveur n'a pas répondu. */
class ApiException(val code: Int, message: String) : Exception(message) {
    /** Vrai quand rien n'a répondu (réseau coupé, hôte inconnu, délai dépassé). */
    val unreachable: Boolean get() = code == 0
}
