/*
 * Loads the aidant's screen state from the server and holds it in private state flows: tablets,
 * box outage, pending alerts, colleagues, a connecting flag and a server error message. refreshAll
 * fills these flows one after another using a single API handle, and only when someone is signed
 * in. dismissAlert changes the local alert list before it contacts the server. setForeground
 * records whether a screen is visible, and inCall reads the call state from _ui.
 */
package fr.alvoro.aidant

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.alvoro.core.AppPrefs
import fr.alvoro.core.BoxOutage
import fr.alvoro.core.PendingAlert
import fr.alvoro.core.AidantInfo
import fr.alvoro.creator.withSlowNotice
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// This file shows part 5 of 11 of the AidantViewModel class. This part covers
// dismissing alerts, the full refresh cycle, and the foreground and call state.
// Members used here and declared in other parts:
//   fun getBoxOutage(): StateFlow<BoxOutage>
//   fun getAlerts(): StateFlow<List<PendingAlert>>
//   fun getSession(): StateFlow<CallSession>
//   fun isSignedIn(): Boolean
//   fun getAccount(): Account
//   suspend fun loadMaintenance()
//   private suspend fun loadPasswordRequests()
//   suspend fun loadBox()
//   private fun handleFailure(error: Throwable): String
//   private fun startHeartbeat()
//   private suspend fun refreshPresence()
//   private suspend fun refreshHistory()
class AidantViewModel(application: Application) : AndroidViewModel(application), AidantSession {

    /**
     * Removes every alert with the same id from the list at once. Any server failure is swallowed,
     * so the alert stays hidden until a later refreshAll reloads the alerts overview.
     */
    override fun dismissAlert(alert: PendingAlert) {
        // On l'enlève de l'affichage tout de suite, puis au serveur.
        _alerts.value = _alerts.value.filterNot { it.id == alert.id }
        viewModelScope.launch {
            runCatching { prefs.sessions.api().dismissAlert(alert.id) }
        }
    }

    /** Rafraîchit les tablettes, l'état de la box, les demandes de mot de passe, la maintenance,
     *  la présence, l'historique, les alertes et la liste des collègues. */
    private suspend fun refreshAll() {
        // When nobody is signed in, this returns before any flow is touched.
        if (!isSignedIn()) return
        val api = prefs.sessions.api(8_000)
        val tabletsLoad = runCatching {
            // The callback stores in _connecting whatever flag withSlowNotice passes to it while
            // the tablets call is running.
            withSlowNotice({ _connecting.value = it }) { api.tablets() }
        }
        tabletsLoad.onSuccess { list ->
            val entries = coroutineScope {
                // Converts each tablet concurrently, and awaitAll keeps the list order. This runs
                // outside runCatching, so an exception in any conversion leaves refreshAll.
                list.map { tab -> async { tab.toEntry(tab.entryProxyWith(api)) } }.awaitAll()
            }
            _tablets.value = entries
            // The error is cleared only after the tablets load succeeds. On failure, the previous
            // tablets list stays in place.
            _serverError.value = null
        }
        tabletsLoad.exceptionOrNull()?.let { _serverError.value = handleFailure(it) }
        // État de la box.
        loadBox()
        // Demandes de mot de passe.
        loadPasswordRequests()
        loadMaintenance()
        // État de présence.
        refreshPresence()
        // Historique d'appels.
        refreshHistory()
        // Alertes en attente et panne de la box.
        runCatching { api.alertsOverview() }.onSuccess {
            // If the overview call fails, the old alerts and outage are kept and no error is
            // reported.
            _alerts.value = it.alerts
            _boxOutage.value = it.boxOutage
        }
        // Collègues : tout le monde sauf l'aidant connecté lui-même.
        val selfId = prefs.session?.account?.id
        runCatching { api.aidants() }
            .onSuccess { _aidants.value = it.filterNot { aidant -> aidant.id == selfId } }
            .onFailure { if (_serverError.value == null) _serverError.value = handleFailure(it) }
    }

    // ---------- État « au premier plan » ----------
    /** Vrai tant qu'un écran de l'appli est au premier plan (alimenté par [setForeground]). */
    private var foreground = false
    val prefs: AppPrefs
    private val _ui: MutableStateFlow<Ui>
    /** Snapshot des tablettes. */
    private val _tablets = MutableStateFlow<List<TabletEntry>>(emptyList())
    /** État de la box, mis à jour par [refreshAll]. */
    private val _boxOutage: MutableStateFlow<BoxOutage>
    /** Alertes en attente. */
    private val _alerts = MutableStateFlow<List<PendingAlert>>(emptyList())
    /** Collègues de l'aidant connecté. */
    private val _aidants = MutableStateFlow<List<AidantInfo>>(emptyList())
    val aidants: StateFlow<List<AidantInfo>> = _aidants.asStateFlow()
    private val _connecting = MutableStateFlow(false)
    /**
     * A null value means there is no error to display.
     */
    private val _serverError = MutableStateFlow<String?>(null)

    fun setForeground(value: Boolean) {
        foreground = value
        // Every call with true starts the heartbeat again. A call with false only records the
        // flag.
        if (value) startHeartbeat()
    }

    private fun inCall(): Boolean = _ui.value is Ui.InCall

    private companion object
}
