/*
 * Uses the tablet id as the room name and passes only room and token.
 */
package fr.alvoro.aidant

import fr.alvoro.core.ApiClient

private class CallTabletAction(private val tablet: TabletEntry) : suspend (ApiClient) -> Joined {
    override suspend fun invoke(api: ApiClient): Joined =
        Joined(tablet.id, api.token(tablet.id))
}
