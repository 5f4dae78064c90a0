/*
 * What the caregiver's screens (home, creator, media, history, settings, my box) need from the
 * place that hosts them: the phone app's AidantViewModel or the tablet's caregiver menu
 * (TabletAidantSession). The state comes as StateFlows, the actions as plain calls; what only one
 * host has gets a default body here. Beside it, the small types these screens share.
 */
package fr.alvoro.aidant

import android.app.Activity
import fr.alvoro.core.Account
import fr.alvoro.core.AidantInfo
import fr.alvoro.core.ApiClient
import fr.alvoro.core.AppUpdater
import fr.alvoro.core.BoxOutage
import fr.alvoro.core.BoxStatus
import fr.alvoro.core.MaintenanceSession
import fr.alvoro.core.PendingAlert
import fr.alvoro.core.WaitingRoomView
import fr.alvoro.creator.BoxEscalation
import fr.alvoro.creator.UnsentKeeper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** La session d'un aidant, vue par ses écrans. */
interface AidantSession {
    val tablets: StateFlow<List<TabletEntry>>
    /** Panne du boîtier en cours ; aucune par défaut. */
    val boxOutage: StateFlow<BoxOutage?> get() = NO_OUTAGE
    val alerts: StateFlow<List<PendingAlert>>
    /** Historique des escalades ; null tant qu'il n'est pas chargé. */
    val history: StateFlow<List<BoxEscalation>?>
    val box: StateFlow<BoxStatus?>
    /** Les collègues, sans soi-même. */
    val aidants: StateFlow<List<AidantInfo>>
    val notice: StateFlow<String?>
    /** Vrai pendant un chargement lent. */
    val connecting: StateFlow<Boolean> get() = NOT_CONNECTING
    val serverError: StateFlow<String?>
    val passwordRequests: StateFlow<Int>
    val maintenance: StateFlow<MaintenanceState> get() = NO_MAINTENANCE
    /** Notifications push prêtes ; null = pas encore vérifié. */
    val pushOk: StateFlow<Boolean?>
    val waitingRoom: StateFlow<WaitingRoomView?> get() = NO_WAITING_ROOM

    /** Adresse du boîtier retenue ; vide tant qu'aucune n'est connue. */
    var boxUrl: String
    val account: Account?
    val displayName: String
    /** Les appels vidéo sont possibles d'ici. */
    val supportsCalls: Boolean get() = true
    /** Ni le serveur ni le boîtier ne répondent. */
    val offline: Boolean get() = false

    /** Un client du serveur au nom de l'aidant ; échoue en ApiException. */
    suspend fun serverApi(): ApiClient
    suspend fun creatorAccess(): CreatorAccess?
    /** Où garder les modifications pas encore envoyées au boîtier ; nulle part par défaut. */
    fun unsentKeeper(access: CreatorAccess): UnsentKeeper? = null

    fun refresh()
    fun refreshBox()
    fun dismissAlert(alert: PendingAlert)
    /** [done] reçoit null en cas de succès, sinon le message à montrer. */
    fun acceptBoxReset(password: String, done: (String?) -> Unit)
    fun releaseBox(password: String, done: (String?) -> Unit)
    fun changePasswordFromSettings(oldPassword: String, newPassword: String, done: (String?) -> Unit)
    fun grantMaintenance(id: String, suspendEscalation: Boolean) {}
    fun refuseMaintenance(id: String, block: Boolean) {}
    fun endMaintenance(id: String) {}
    fun unblockInstaller(installerId: String) {}
    fun callTablet(tablet: TabletEntry)
    fun callAidant(aidant: AidantInfo)
    /** Pourquoi une rubrique de l'accueil est indisponible, ou null si elle l'est. */
    fun unavailableReason(area: HomeArea): String? = null
    /** Installe la version proposée par le serveur, par l'installateur du système. */
    fun installAppUpdate(activity: Activity) {
        AppUpdater.installInteractive(activity) { activity.startActivity(it) }
    }
    fun signOut()

    fun openCreator()
    fun closeCreator()
    fun openSensorActions()
    fun closeSensorActions()
    fun openAgendas()
    fun closeAgendas()
    fun openMedia()
    fun closeMedia()
    fun openSettings()
    fun closeSettings()
    fun openMyBox()
    fun closeMyBox()
    fun openHistory()
    fun closeHistory()
}

private val NO_OUTAGE = MutableStateFlow<BoxOutage?>(null)
private val NOT_CONNECTING = MutableStateFlow(false)
private val NO_MAINTENANCE = MutableStateFlow(MaintenanceState())
private val NO_WAITING_ROOM = MutableStateFlow<WaitingRoomView?>(null)

/** Une tablette du foyer : en ligne (null = inconnu) et quelqu'un devant ou non. */
data class TabletEntry(val id: String, val label: String, val online: Boolean? = null, val present: Boolean = false)

/**
 * Les interventions d'installateurs : celle en cours ([active]), et pour le compte principal les
 * demandes en attente, la session accordée et les installateurs bloqués.
 */
data class MaintenanceState(
    val active: MaintenanceSession? = null,
    val pending: List<MaintenanceSession> = emptyList(),
    val granted: MaintenanceSession? = null,
    val blocked: List<AidantInfo> = emptyList(),
)

/** Ce qu'il faut pour ouvrir le créateur sur le boîtier du foyer. */
data class CreatorAccess(val token: String, val serverUrl: String, val householdId: String?)

/** Les rubriques de l'accueil. */
enum class HomeArea { TASKS, AGENDAS, SENSOR_ACTIONS, MEDIA, HISTORY, SETTINGS, MY_BOX }
