/*
 * Adapts the shared caregiver session contract to the tablet. Each piece of state is a read-only
 * StateFlow backed by a private MutableStateFlow that only this class writes. refresh first
 * reloads the escalation history through the box link. Then, only when the user session came from
 * the server, it fetches the tablets with their online state, the box status, the password request
 * count and the other caregivers. Box actions and password changes run in the given scope and
 * report through a callback that gets null on success or a message on failure.
 */
package fr.alvoro.tablet

import android.app.Activity
import android.content.Context
import fr.alvoro.aidant.AidantSession
import fr.alvoro.aidant.CreatorAccess
import fr.alvoro.aidant.HomeArea
import fr.alvoro.aidant.TabletEntry
import fr.alvoro.aidant.resolveBoxLink
import fr.alvoro.core.Account
import fr.alvoro.core.AidantInfo
import fr.alvoro.core.ApiClient
import fr.alvoro.core.ApiException
import fr.alvoro.core.AppUpdater
import fr.alvoro.core.BoxStatus
import fr.alvoro.core.PendingAlert
import fr.alvoro.core.UserSession
import fr.alvoro.creator.BoxEscalation
import fr.alvoro.creator.CreatorApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

// Délai maximal pour la Box, en millisecondes.
private const val BOX_TIMEOUT_MS = 4000L

/**
 * Implémentation du contrat [AidantSession] pour la tablette :
 * câblée sur la configuration de [TabletViewModel], le compte de [MenuAccess]
 * et la navigation de l'application tablette.
 */
class TabletAidantSession(
    private val context: Context,
    private val viewModel: TabletViewModel,
    private val access: MenuAccess,
    private val scope: CoroutineScope,
    /** Ouvre un écran de l'espace aidant tablette (ou y revient). */
    private val navigate: (AidantDest) -> Unit,
    /** Déconnexion (appelée par [signOut]). */
    private val exit: () -> Unit,
) : AidantSession {

    /**
     * Read once at construction, so a later change to access.session is not seen by this instance.
     */
    private val user: UserSession? = access.session
    /**
     * A getter, not a copy: every read, including boxUrl get and set, goes to the view model's
     * current config.
     */
    private val config: TabletConfig get() = viewModel.config

    private val _tablets = MutableStateFlow<List<TabletEntry>>(emptyList())
    override val tablets = _tablets.asStateFlow()

    private val _alerts = MutableStateFlow<List<PendingAlert>>(emptyList())
    override val alerts = _alerts.asStateFlow()

    /**
     * Null means not loaded yet; refreshHistory assigns only non-null results, so a failed or
     * timed-out load keeps the last list.
     */
    private val _history = MutableStateFlow<List<BoxEscalation>?>(null)
    override val history = _history.asStateFlow()

    private val _box = MutableStateFlow<BoxStatus?>(null)
    override val box = _box.asStateFlow()

    private val _aidants = MutableStateFlow<List<AidantInfo>>(emptyList())
    override val aidants = _aidants.asStateFlow()

    private val _notice = MutableStateFlow<String?>(null)
    override val notice = _notice.asStateFlow()

    private val _serverError = MutableStateFlow<String?>(null)
    override val serverError = _serverError.asStateFlow()

    private val _pushOk = MutableStateFlow<Boolean?>(null)
    override val pushOk = _pushOk.asStateFlow()

    private val _passwordRequests = MutableStateFlow(0)
    override val passwordRequests = _passwordRequests.asStateFlow()

    override val supportsCalls = false

    override var boxUrl: String
        get() = config.boxUrl
        set(value) { config.boxUrl = value }

    override val account: Account? get() = access.account
    override val displayName: String get() = access.account.displayName
    override val offline: Boolean get() = access.offline

    /**
     * True only with a session whose source is "server"; with any other source serverApi always
     * throws.
     */
    private val serverReachable: Boolean
        get() = user != null && user.source == "server"

    override suspend fun serverApi(): ApiClient {
        // The explicit user null check lets the compiler smart-cast user for the token below,
        // which the serverReachable getter alone cannot.
        if (!serverReachable || user == null) {
            // Callers differ: refreshBox and refreshAll swallow this through runCatching, while
            // confirmBoxAction and changePasswordFromSettings turn it into a message for done.
            throw ApiException(0, "Le serveur est injoignable : cette rubrique en a besoin.")
        }
        return ApiClient(config.serverUrl, user.token)
    }

    /**
     * Needs only a session, not a server-sourced one, unlike serverApi.
     */
    override suspend fun creatorAccess(): CreatorAccess? =
        user?.let { CreatorAccess(it.token, config.serverUrl, it.account.householdId) }

    override fun refresh() { scope.launch { refreshAll() } }
    /**
     * Any failure, including an unreachable server, is dropped and the box keeps its last value.
     */
    override fun refreshBox() { scope.launch { runCatching { loadBox(serverApi()) } } }

    private suspend fun refreshAll() {
        // Runs first and regardless of server reachability, since it goes through the box link
        // rather than the server.
        refreshHistory()
        if (!serverReachable) return
        val api = runCatching { serverApi() }.getOrNull() ?: return

        // The list is published only when the call succeeds; a failure sets serverError instead.
        runCatching { api.tablets() }
            .onSuccess { list ->
                _tablets.value = coroutineScope {
                    // One async check per tablet inside coroutineScope, so _tablets is set only
                    // after all checks finish, in the original order; a failed check gives a null
                    // online state instead of failing the list.
                    list.map { t ->
                        async { TabletEntry(t.id, t.label, runCatching { api.isTabletOnline(t.id) }.getOrNull()) }
                    }.awaitAll()
                }
                // Cleared only when the tablet list loads.
                _serverError.value = null
            }
            .onFailure { _serverError.value = it.message ?: "Serveur injoignable" }

        loadBox(api)

        // Demandes de mot de passe : principal uniquement.
        _passwordRequests.value =
            if (account?.role == "principal") {
                // A failed call keeps the previous count; non-principal accounts are forced to 0.
                runCatching { api.passwordRequests().size }.getOrDefault(_passwordRequests.value)
            } else 0

        // Collaborateurs : tout le monde sauf soi-même.
        val myId = account?.id
        // On failure the previous list stays.
        runCatching { api.aidants() }.onSuccess { list ->
            _aidants.value = list.filter { it.id != myId }
        }
    }

    private suspend fun loadBox(client: ApiClient) {
        // Only a principal sees the box; any other role clears it to null.
        if (account?.role != "principal") { _box.value = null; return }
        // A failed call leaves the last box value in place.
        runCatching { client.householdBox() }.onSuccess { _box.value = it }
    }

    private suspend fun refreshHistory() {
        runCatching {
            // Capped at 4 seconds; a timeout yields null, which, like a missing route or access,
            // leaves the history unchanged.
            withTimeoutOrNull(BOX_TIMEOUT_MS) {
                val link = resolveBoxLink(context, this@TabletAidantSession)
                val route = link.route
                val access = link.access
                if (route != null && access != null) {
                    CreatorApi(route.base, access.token).escalations()
                } else null
            }
        }.getOrNull()?.let { _history.value = it }
    }

    /** Montre [text] sur l'accueil (pourquoi l'espace aidant s'est refermé) ; null l'efface. */
    fun showNotice(text: String?) { _notice.value = text }

    override fun dismissAlert(alert: PendingAlert) {
        // Removes every alert sharing the given id.
        _alerts.value = _alerts.value.filterNot { it.id == alert.id }
    }

    override fun acceptBoxReset(password: String, done: (String?) -> Unit) =
        confirmBoxAction(done) { it.acceptBoxReset(password) }

    override fun releaseBox(password: String, done: (String?) -> Unit) =
        confirmBoxAction(done) { it.releaseBox(password) }

    /**
     * The action runs first, then the box is reloaded so the screen shows the new state, and only
     * then is done(null) called; loadBox catches its own errors, so it cannot turn success into
     * failure.
     */
    private fun confirmBoxAction(done: (String?) -> Unit, action: suspend (ApiClient) -> Unit) {
        scope.launch {
            try {
                val api = serverApi()
                action(api)
                loadBox(api)
                done(null)
            } catch (e: ApiException) {
                done(if (e.unreachable) "Le serveur est injoignable pour le moment." else e.message)
            }
        }
    }

    /**
     * Same error mapping as confirmBoxAction, without a box reload.
     */
    override fun changePasswordFromSettings(oldPassword: String, newPassword: String, done: (String?) -> Unit) {
        scope.launch {
            try {
                serverApi().changePassword(oldPassword, newPassword)
                done(null)
            } catch (e: ApiException) {
                done(if (e.unreachable) "Le serveur est injoignable pour le moment." else e.message)
            }
        }
    }

    // Appels : non pris en charge sur la tablette.
    override fun callTablet(tablet: TabletEntry) = Unit
    /**
     * No-ops, matching supportsCalls = false.
     */
    override fun callAidant(aidant: AidantInfo) = Unit

    /**
     * Offline takes precedence; only tasks and sensor actions also need the "edit" right.
     */
    override fun unavailableReason(area: HomeArea): String? = when {
        access.offline -> "Indisponible : serveur et boîtier injoignables."
        (area == HomeArea.TASKS || area == HomeArea.SENSOR_ACTIONS) &&
            !access.account.has("edit") -> "Ce compte n'a pas le droit de modifier les tâches."
        else -> null
    }

    // --- Navigation ---

    override fun openCreator() = navigate(AidantDest.CREATOR)
    override fun closeCreator() = navigate(AidantDest.HOME)
    override fun openSensorActions() = navigate(AidantDest.SENSOR_ACTIONS)
    override fun closeSensorActions() = navigate(AidantDest.HOME)
    override fun openAgendas() = navigate(AidantDest.AGENDAS)
    override fun closeAgendas() = navigate(AidantDest.HOME)
    override fun openMedia() = navigate(AidantDest.MEDIA)
    override fun closeMedia() = navigate(AidantDest.HOME)
    override fun openSettings() = navigate(AidantDest.SETTINGS)
    override fun closeSettings() = navigate(AidantDest.HOME)
    /**
     * Navigates first, then starts a box reload so the screen gets fresh status.
     */
    override fun openMyBox() { navigate(AidantDest.MYBOX); refreshBox() }
    override fun closeMyBox() = navigate(AidantDest.HOME)
    override fun openHistory() = navigate(AidantDest.HISTORY)
    override fun closeHistory() = navigate(AidantDest.HOME)

    override fun signOut() = exit()

    override fun installAppUpdate(activity: Activity) {
        // In managed kiosk mode the update downloads in the scope and installs only if download
        // returns a result.
        if (Kiosk.mode(activity) == KioskMode.MANAGED) {
            scope.launch { AppUpdater.download(activity)?.let { AppUpdater.install(activity, it, true) } }
        } else {
            // Leaves kiosk mode before the interactive install, which may open a system screen
            // through Kiosk.openSystemScreen.
            Kiosk.exit(activity)
            AppUpdater.installInteractive(activity) { Kiosk.openSystemScreen(activity, it) }
        }
    }
}
