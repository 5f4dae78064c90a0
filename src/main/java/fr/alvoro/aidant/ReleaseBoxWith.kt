/*
 * Passes the password to the client's box release call; any failure reaches the caller.
 */
package fr.alvoro.aidant

import fr.alvoro.core.ApiClient

/** Libère la boîte avec le mot de passe donné. */
public suspend fun ReleaseBoxWith(client: ApiClient, password: String) {
    client.releaseBox(password)
}
