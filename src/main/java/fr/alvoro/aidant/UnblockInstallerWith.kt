/*
 * Passes the installer id to the client's unblock call; any failure reaches the caller.
 */
package fr.alvoro.aidant

import fr.alvoro.core.ApiClient

/** Débloque le poseur donné. */
public suspend fun UnblockInstallerWith(client: ApiClient, installerId: String) {
    client.unblockInstaller(installerId)
}
