/*
 * Asks the box to stop this tablet's intervention, using the session token for the request.
 */
package fr.alvoro.tablet

import fr.alvoro.core.UserSession

private class EndInterventionAction(
    private val url: String,
    private val session: UserSession,
    private val model: TabletViewModel,
) {
    suspend fun run() {
        // Any failure, including one while building the client, is caught and discarded, so run
        // never throws.
        runCatching {
            val client = BoxClient(url, session.token)
            client.stopIntervention(model.config.tabletId)
        }
    }
}
