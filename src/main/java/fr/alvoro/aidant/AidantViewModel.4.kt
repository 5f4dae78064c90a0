/*
 * Holds the caregiver app's current screen and household maintenance state in state flows, and
 * runs its network work in viewModelScope. Navigation calls switch the screen value, and opening
 * the box screen also starts a box reload. A password change updates the stored refresh token,
 * then reports an error text, or null on success, through its callback. Each maintenance action
 * calls the API and then reloads the maintenance state from the server.
 */
package fr.alvoro.aidant

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.alvoro.core.ApiClient
import fr.alvoro.core.ApiException
import fr.alvoro.core.AppPrefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AidantViewModel(application: Application) :
    AndroidViewModel(application), AidantSession {

    private companion object

    val prefs = AppPrefs(application)

    /**
     * Starts on Welcome; only the navigation methods write it.
     */
    private val _ui = MutableStateFlow<Ui>(Ui.Welcome)

    /**
     * No active maintenance is known until the first successful load.
     */
    private val _maintenance = MutableStateFlow(MaintenanceState(active = null))

    // ---- Actions de navigation ----
    /** Ouvre : settings. */
    override fun openSettings() { _ui.value = Ui.Settings }
    /** Ferme : settings. */
    override fun closeSettings() {
        // Goes back to Home only while Settings is still the shown screen, so a late close never
        // replaces a screen opened since.
        if (_ui.value == Ui.Settings) _ui.value = Ui.Home
    }

    /** Ouvre : my box. */
    override fun openMyBox() {
        _ui.value = Ui.MyBox
        // The screen switches first, so MyBox shows at once while the reload runs in the
        // background.
        refreshBox()
    }
    /** Ferme : my box. */
    override fun closeMyBox() {
        if (_ui.value == Ui.MyBox) _ui.value = Ui.Home
    }
    /** Rafraîchit : box. */
    override fun refreshBox() {
        viewModelScope.launch { loadBox() }
    }

    // ---- Modification de mot de passe ----
    /** Change : password from settings. */
    override fun changePasswordFromSettings(
        oldPassword: String,
        newPassword: String,
        done: (error: String?) -> Unit,
    ) {
        viewModelScope.launch {
            try {
                val api = prefs.sessions.api()
                val fresh = api.changePassword(oldPassword, newPassword)
                // A null result keeps the old refresh token; with no stored session nothing is
                // saved, yet done(null) still reports success.
                prefs.session?.let { prefs.session = it.copy(refreshToken = fresh ?: it.refreshToken) }
                done(null)
            } catch (e: ApiException) {
                // Only ApiException is caught; an unreachable server gets a fixed French message.
                done(if (e.unreachable) "Le serveur est injoignable pour le moment." else e.message)
            }
        }
    }

    internal suspend fun loadMaintenance() {
        val api = prefs.sessions.api()
        // En cas d'échec, on garde la dernière maintenance active connue.
        val active = runCatching { api.activeMaintenance() }
            .getOrElse { _maintenance.value.active }
        // Seul le compte principal a la vue du foyer.
        if (account?.role != "principal") {
            // Le reste de l'état est vidé.
            _maintenance.value = MaintenanceState(active = active)
            return
        }
        // Example: sessions with statuses requested, granted, requested give two pending requests
        // and the granted one.
        runCatching { api.householdMaintenance() }
            .onSuccess { m ->
                // Demandes en attente, session accordée et installateurs bloqués.
                _maintenance.value = MaintenanceState(
                    active,
                    m.sessions.filter { it.status == "requested" },
                    m.sessions.firstOrNull { it.status == "granted" },
                    m.blocked,
                )
            }
            .onFailure {
                // Keeps the previous lists and refreshes only the active maintenance.
                _maintenance.value = _maintenance.value.copy(active = active)
            }
    }

    private fun maintenanceAction(call: suspend ApiClient.() -> Unit) {
        viewModelScope.launch {
            // The lambda runs on the ApiClient instance, and any failure is swallowed here.
            runCatching { prefs.sessions.api().call() }
            // Relit l'état du serveur quelle que soit l'issue de l'action.
            loadMaintenance()
        }
    }

    /** Accorde une demande. */
    override fun grantMaintenance(id: String, suspendEscalation: Boolean) =
        maintenanceAction { grantMaintenance(id, suspendEscalation) }

    /** Refuse une demande. */
    override fun refuseMaintenance(id: String, block: Boolean) =
        maintenanceAction { refuseMaintenance(id, block) }

    /** Termine une maintenance. */
    override fun endMaintenance(id: String) =
        maintenanceAction { endMaintenance(id) }

    /** Débloque un installateur. */
    override fun unblockInstaller(installerId: String) =
        maintenanceAction { unblockInstaller(installerId) }

}
