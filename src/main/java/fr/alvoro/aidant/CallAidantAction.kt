/*
 * Starts a call to the aidant and builds Joined from the room, token and call id in the server's
 * reply.
 */
package fr.alvoro.aidant

import fr.alvoro.core.AidantInfo
import fr.alvoro.core.ApiClient

private class CallAidantAction(private val aidant: AidantInfo) : suspend (ApiClient) -> Joined {
    override suspend fun invoke(api: ApiClient): Joined {
        val call = api.startCall(aidant.id)
        return Joined(call.room, call.token, call.callId)
    }
}
