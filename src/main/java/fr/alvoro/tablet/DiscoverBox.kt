/*
 * Finds the box's address by local discovery, or else from the server. On success it saves the
 * address and restarts the view model. Either way it posts a status message and clears finding.
 */
package fr.alvoro.tablet

import android.content.Context

import androidx.compose.runtime.MutableState

import fr.alvoro.core.BoxAddress
import fr.alvoro.core.BoxDiscovery

internal suspend fun discoverBox(
    context: Context,
    config: TabletConfig,
    viewModel: TabletViewModel,
    boxIp: MutableState<String>,
    message: MutableState<String?>,
    finding: MutableState<Boolean>,
) {
    // Falls back to the address known by the server when local discovery finds nothing.
    val found = BoxDiscovery.discover(context) ?: config.boxUrlFromServer()
    if (found != null) {
        boxIp.value = BoxAddress.display(found)
        config.boxUrl = found
        // Emptying lastBoxUrl makes checkBoxHealth fall back to the newly found boxUrl.
        config.lastBoxUrl = ""
        viewModel.restart()
        message.value = "Boîtier trouvé : ${BoxAddress.display(found)}"
    } else {
        message.value = "Aucun boîtier trouvé sur le réseau. Saisis son adresse IP."
    }
    // Runs after both branches, so finding ends false whether or not a box was found.
    finding.value = false
}
