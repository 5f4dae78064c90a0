/*
 * An ApiClient action that confirms the incoming call is still ringing, then fetches a token for
 * its room.
 */
package fr.alvoro.aidant

import fr.alvoro.core.ApiClient

/** Rejoint l'appel entrant, s'il sonne encore. */
private class AcceptIncomingAction(private val incoming: Ui.Incoming) : suspend (ApiClient) -> Joined {
    override suspend fun invoke(api: ApiClient): Joined {
        val status = api.callStatus(incoming.callId)
        // Any other status throws IllegalStateException, so no token is requested.
        if (status != "ringing") error("L'appel n'est plus disponible")
        return Joined(incoming.room, api.token(incoming.room))
    }
}
