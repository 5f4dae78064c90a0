/*
 * Describes one access to the menu: the account, an optional session, and where its data came
 * from, plus a user-facing French label for that source.
 */
package fr.alvoro.tablet

import fr.alvoro.core.Account
import fr.alvoro.core.UserSession

/**
 * Contexte d'un accès au menu.
 * [source] dit d'où viennent les données :
 *  - "server" : serveur joignable ;
 *  - "box" : serveur injoignable mais le boîtier a répondu ;
 *  - "offline" : ni l'un ni l'autre — données du cache de la tablette.
 */
data class MenuAccess(
    val account: Account,
    val source: String,
    val session: UserSession?
) {
    val offline: Boolean get() = source == "offline"

    /**
     * Any value other than "server" or "box" gets the cache label, while offline is true only for
     * exactly "offline".
     */
    val sourceLabel: String
        get() = when (source) {
            "server" -> "serveur"
            "box" -> "boîtier (serveur injoignable)"
            else -> "cache de la tablette (serveur et boîtier injoignables)"
        }
}
