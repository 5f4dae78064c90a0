/*
 * Holds the caregiver app's screen state and server data. A single `_ui` flow picks the visible
 * screen: open methods set it, and close methods return to Home only if that screen is still
 * showing. `refresh` starts the heartbeat, reloads everything in `viewModelScope`, and keeps
 * retrying push registration until `_pushOk` is true. Box actions go through `confirmBoxAction`,
 * which turns any failure into a message with `handleFailure`. Password requests and box status
 * are loaded only for principal accounts.
 */
package fr.alvoro.aidant

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.alvoro.core.ApiClient
import fr.alvoro.core.ApiException
import fr.alvoro.core.AppPrefs
import fr.alvoro.core.BoxStatus
import fr.alvoro.creator.UnsentKeeper
import fr.alvoro.creator.UnsentVault
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AidantViewModel(application: Application) :
    AndroidViewModel(application), AidantSession {

    private val prefs = AppPrefs(application)

    internal val _ui = MutableStateFlow<Ui>(Ui.Home)
    internal val _notice = MutableStateFlow<String?>(null)
    internal val _formError = MutableStateFlow<String?>(null)
    private val _passwordRequests = MutableStateFlow(0)
    val passwordRequests: StateFlow<Int> = _passwordRequests
    private val _box = MutableStateFlow<BoxStatus?>(null)
    private var quarantinePrompted = false
    internal val _pushOk = MutableStateFlow<Boolean?>(null)

    private suspend fun loadPasswordRequests() {
        // Non-principal accounts get 0; if the request fails, the previous count is kept instead
        // of being reset.
        _passwordRequests.value = if (getAccount()?.role == "principal") {
            runCatching { prefs.sessions.api().passwordRequests().size }
                .getOrElse { _passwordRequests.value }
        } else 0
    }

    private suspend fun loadBox() {
        // Clearing the box for non-principal accounts keeps an earlier account's status from
        // lingering.
        if (getAccount()?.role != "principal") {
            _box.value = null
            return
        }
        runCatching { prefs.sessions.api().householdBox() }.onSuccess { box ->
            _box.value = box
            // The quarantine redirect fires at most once per view model, and only from Home, so it
            // never pulls the user out of another screen.
            if (box.state == "quarantine" &&
                !quarantinePrompted &&
                _ui.value == Ui.Home
            ) {
                quarantinePrompted = true
                _ui.value = Ui.MyBox
            }
        }
    }

    override fun acceptBoxReset(password: String, done: (String?) -> Unit) =
        confirmBoxAction(done) { it.acceptBoxReset(password) }

    override fun releaseBox(password: String, done: (String?) -> Unit) {
        // The household id is read before the action launches, so the cleared vault is the one
        // that was current when the release was requested.
        val householdId = getAccount()?.householdId
        confirmBoxAction({ error ->
            if (error == null && householdId != null) {
                // Unsent local data is wiped only after the server call succeeded (error is null).
                UnsentVault.clearBox(getApplication(), householdId)
            }
            done(error)
        }) { it.releaseBox(password) }
    }

    private fun confirmBoxAction(
        done: (String?) -> Unit,
        action: suspend (ApiClient) -> Unit,
    ) {
        viewModelScope.launch {
            // `done` gets null on success, or else the message from `handleFailure`, such as
            // "Serveur injoignable" when the exception has no message.
            val error = runCatching { action(prefs.sessions.api()) }
                .exceptionOrNull()
                ?.let { handleFailure(it) }
            done(error)
        }
    }

    override fun openCreator() {
        _ui.value = Ui.Creator
    }

    override fun openSensorActions() {
        _ui.value = Ui.SensorActions
    }

    override fun closeSensorActions() {
        // Checking the current screen first stops a late close from overriding a screen opened
        // since.
        if (_ui.value == Ui.SensorActions) _ui.value = Ui.Home
    }

    override fun openAgendas() {
        _ui.value = Ui.Agendas
    }

    override fun closeAgendas() {
        if (_ui.value == Ui.Agendas) _ui.value = Ui.Home
    }

    override fun closeCreator() {
        if (_ui.value == Ui.Creator) _ui.value = Ui.Home
    }

    override fun openMedia() {
        _ui.value = Ui.Media
    }

    override fun openHistory() {
        _ui.value = Ui.History
    }

    override fun closeHistory() {
        if (_ui.value == Ui.History) _ui.value = Ui.Home
    }

    override fun closeMedia() {
        if (_ui.value == Ui.Media) _ui.value = Ui.Home
    }

    override fun unsentKeeper(access: CreatorAccess): UnsentKeeper =
        UnsentVault.keeper(getApplication(), access.householdId, getAccount()?.id)

    override suspend fun creatorAccess(): CreatorAccess? =
        prefs.sessions.ensure()?.let {
            CreatorAccess(it.token, prefs.serverUrl, it.account.householdId)
        }

    fun clearNotice() {
        _notice.value = null
    }

    fun refreshWhenResumed() {
        // A resume refreshes only on Home and only when signed in.
        if (_ui.value == Ui.Home && isSignedIn()) refresh()
    }

    override fun refresh() {
        startHeartbeat()
        viewModelScope.launch { refreshAll() }
        // Ré-enregistre le push tant qu'il n'a pas abouti ; une fois
        // enregistré, on n'y touche plus.
        if (_pushOk.value != true) registerPush()
    }

    private companion object

    private fun handleFailure(error: Throwable): String {
        // A 401 also signs out and sets the form error, but its message is still returned to the
        // caller.
        if (error is ApiException && error.code == 401) {
            signOut()
            _formError.value = "Connexion expirée, reconnecte-toi."
        }
        return error.message ?: "Serveur injoignable"
    }
}
