/*
 * Activates an invitation, stores the returned session in preferences, picks the first screen,
 * then registers for push and refreshes. An ApiException becomes the form error, and the busy flag
 * is cleared on every outcome.
 */
package fr.alvoro.aidant

import fr.alvoro.core.ApiClient
import fr.alvoro.core.ApiException

import kotlinx.coroutines.CoroutineScope

/**
 * L'activation crée son propre client sur le serveur saisi, qui n'est pas
 * encore celui de la session.
 */
private class ActivateInvitation(
    private val server: String,
    private val code: String,
    private val login: String,
    private val password: String,
    private val displayName: String,
    private val email: String,
    private val viewModel: AidantViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val api = ApiClient(server)
            // Code, login and display name are trimmed; password and email are sent as typed.
            val session = api.installActivate(code.trim(), login.trim(), password, displayName.trim(), email)
            // Preferences change only after installActivate returns, so a failed activation keeps
            // the stored server and session.
            viewModel.prefs.serverUrl = server
            viewModel.prefs.lastLogin = login.trim()
            viewModel.prefs.session = session
            viewModel._ui.value = if (session.account.mustChangePassword) Ui.ChangePassword else Ui.Home
            viewModel.registerPush()
            viewModel.refresh()
        } catch (error: ApiException) {
            viewModel._formError.value = error.message
        } finally {
            // This also runs when a non-ApiException escapes, so busy cannot stay set.
            viewModel._busy.value = false
        }
    }
}
