/*
 * Wraps box-reset acceptance as an ApiClient action that carries the password to send.
 */
package fr.alvoro.aidant

import fr.alvoro.core.ApiClient

private class AcceptBoxResetAction(private val password: String) : suspend (ApiClient) -> Unit {
    override suspend fun invoke(api: ApiClient) {
        api.acceptBoxReset(password)
    }
}
