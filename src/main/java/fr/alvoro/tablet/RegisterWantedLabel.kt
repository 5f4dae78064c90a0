/*
 * Registers this tablet on the server under a new label, then stores that label locally and
 * restarts the view model; the result text is written into message.
 */
package fr.alvoro.tablet

import androidx.compose.runtime.MutableState

import fr.alvoro.core.ApiClient
import fr.alvoro.core.ApiException
import fr.alvoro.core.UserSession

internal suspend fun registerWantedLabel(
    config: TabletConfig,
    session: UserSession,
    wanted: String,
    viewModel: TabletViewModel,
    message: MutableState<String?>,
) {
    val text = try {
        ApiClient(config.serverUrl, session.token)
            .registerTablet(config.tabletId, wanted)
        // These lines run only if registerTablet did not throw; registered is set back to false
        // before the restart.
        config.label = wanted
        config.registered = false
        viewModel.restart()
        "Pièce renommée : $wanted"
    } catch (e: ApiException) {
        // Throwable.message is nullable, so an exception without a message leaves message.value
        // null.
        e.message
    }
    message.value = text
}
