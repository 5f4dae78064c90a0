/*
 * Keeps the caregiver app's screen state and box data as read-only StateFlows, each backed by a
 * private MutableStateFlow that only this class writes. At construction it registers for push if
 * already signed in. It then starts three coroutines on viewModelScope: a refresh loop for the
 * home screen and two collectors of process-wide CallEvents. The coroutines live until the view
 * model is cleared. Screens observe the public flows, and the private vars hold call and follow
 * bookkeeping that is not exposed.
 */
package fr.alvoro.aidant

import android.app.Application
import android.content.Intent
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import fr.alvoro.core.Account
import fr.alvoro.core.AidantInfo
import fr.alvoro.core.ApiClient
import fr.alvoro.core.ApiException
import fr.alvoro.core.AppPrefs
import fr.alvoro.core.BoxOutage
import fr.alvoro.core.BoxStatus
import fr.alvoro.core.CallSession
import fr.alvoro.core.CallState
import fr.alvoro.core.ForgotPasswordMessage
import fr.alvoro.core.Ids
import fr.alvoro.core.PendingAlert
import fr.alvoro.core.WaitingRoomView
import fr.alvoro.creator.BoxEscalation
import fr.alvoro.creator.CreatorApi
import fr.alvoro.creator.UnsentKeeper
import fr.alvoro.creator.UnsentVault
import fr.alvoro.creator.withSlowNotice
import io.livekit.android.room.Room
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Rôles acceptés par l'application aidant. */
internal val AIDANT_ROLES: Set<String> = setOf("principal", "aidant")

/**
 * ViewModel de l'écran aidant : session d'appel partagée et sa reconnexion.
 *
 * Also acts as the AidantSession that other screens use for the account, display name, API client,
 * push readiness, waiting room and sign-out.
 *
 * Extends AndroidViewModel so the call job lives in viewModelScope, which is cancelled when the
 * view model is cleared.
 */
class AidantViewModel(application: Application) : AndroidViewModel(application), AidantSession {

    private companion object {
        /**
         * REFRESH_MS is the 10 000 ms pause between passes of the home refresh loop in init.
         */
        const val ACCEPT_WAIT_SECONDS = 15
        const val FOLLOW_TICK_MS = 500L
        const val HEARTBEAT_FALLBACK_SECONDS = 20
        const val PRESENCE_TIMEOUT_MS = 4000L
        const val RECOVERY_SECONDS = 20
        const val REFRESH_MS = 10000L
        const val RETRY_MS = 2000L
        const val RING_SECONDS = 45
        const val ROOM_WAIT_SECONDS = 30
        const val SERVER_PATIENCE_MS = 8000L
    }

    // Issue d'une tentative de reprise après un incident.
    private enum class Recovery { BACK, BYE, FAILED }

    // ---- Modèles d'interface ---------------------------------------------

    /**
     * Must stay declared above _ui, because property initializers run in order and initialScreen
     * reads prefs while _ui is being built.
     */
    val prefs = AppPrefs(application)

    /**
     * The property has no backing field, so every read and write goes straight to prefs and the
     * view model never holds a separate copy.
     */
    override var boxUrl: String
        get() = prefs.boxUrl
        set(value) {
            prefs.boxUrl = value
        }

    /**
     * initialScreen() is evaluated once at construction, so the first screen depends on state
     * available at that moment.
     * Computed once at construction; later screen changes are explicit assignments.
     */
    private val _ui = MutableStateFlow<Ui>(initialScreen())
    val ui: StateFlow<Ui> = _ui.asStateFlow()

    /** Snapshot des tablettes. */
    private val _tablets = MutableStateFlow<List<TabletEntry>>(emptyList())
    override val tablets: StateFlow<List<TabletEntry>> = _tablets.asStateFlow()
    /** État de la box, mis à jour par [refreshAll]. */
    private val _boxOutage = MutableStateFlow<BoxOutage?>(null)
    override val boxOutage: StateFlow<BoxOutage?> = _boxOutage.asStateFlow()
    /** Alertes en attente. */
    private val _alerts = MutableStateFlow<List<PendingAlert>>(emptyList())
    override val alerts: StateFlow<List<PendingAlert>> = _alerts.asStateFlow()
    /**
     * The flow starts as null rather than an empty list, so observers can tell "nothing set yet"
     * apart from an empty history.
     * Null, which signOut restores, means not loaded yet, unlike an empty list.
     */
    private val _history = MutableStateFlow<List<BoxEscalation>?>(null)
    override val history: StateFlow<List<BoxEscalation>?> = _history.asStateFlow()
    private val _box = MutableStateFlow<BoxStatus?>(null)
    override val box: StateFlow<BoxStatus?> = _box.asStateFlow()
    /** Collègues de l'aidant connecté. */
    private val _aidants = MutableStateFlow<List<AidantInfo>>(emptyList())
    override val aidants: StateFlow<List<AidantInfo>> = _aidants.asStateFlow()
    /**
     * Message shown on Home after a call ends; null shows nothing.
     */
    private val _notice = MutableStateFlow<String?>(null)
    override val notice: StateFlow<String?> = _notice.asStateFlow()
    private val _connecting = MutableStateFlow(false)
    override val connecting: StateFlow<Boolean> = _connecting.asStateFlow()
    /**
     * A null value means there is no error to display.
     */
    private val _serverError = MutableStateFlow<String?>(null)
    override val serverError: StateFlow<String?> = _serverError.asStateFlow()
    private val _formError = MutableStateFlow<String?>(null)
    val formError: StateFlow<String?> = _formError.asStateFlow()
    private val _forgotMessage = MutableStateFlow<String?>(null)
    val forgotMessage: StateFlow<String?> = _forgotMessage.asStateFlow()
    /**
     * The number of password requests waiting for the principal account; 0 for the other roles.
     */
    private val _passwordRequests = MutableStateFlow(0)
    override val passwordRequests: StateFlow<Int> = _passwordRequests.asStateFlow()
    /**
     * No active maintenance is known until the first successful load.
     */
    private val _maintenance = MutableStateFlow(MaintenanceState())
    override val maintenance: StateFlow<MaintenanceState> = _maintenance.asStateFlow()
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()
    /** État de préparation des notifications push. null = pas encore vérifié. */
    private val _pushOk = MutableStateFlow<Boolean?>(null)
    override val pushOk: StateFlow<Boolean?> = _pushOk.asStateFlow()
    private val _callStatus = MutableStateFlow("")
    val callStatus: StateFlow<String> = _callStatus.asStateFlow()
    /**
     * Session exposed to the UI; null whenever no call owns the media.
     * Holds the live session; recover swaps in a rebuilt one so observers move to the new room.
     */
    private val _session = MutableStateFlow<CallSession?>(null)
    val session: StateFlow<CallSession?> = _session.asStateFlow()
    // Dernier état connu de la salle d'attente (null quand le heartbeat s'arrête).
    private val _waitingRoom = MutableStateFlow<WaitingRoomView?>(null)
    override val waitingRoom: StateFlow<WaitingRoomView?> = _waitingRoom.asStateFlow()
    private val _follow = MutableStateFlow<FollowUi?>(null)
    val follow: StateFlow<FollowUi?> = _follow.asStateFlow()

    // Tablets picked by hand; only the latest pick is kept.
    // Tablettes choisies à la main pendant le suivi ; prioritaires sur la position.
    /**
     * The manual choice hand-off to the follow policy. CONFLATED, so the latest
     * tap wins and a stale one can't queue.
     */
    private val manualChoices = Channel<TabletEntry>(Channel.CONFLATED)

    // L'appel en cours (un seul à la fois). Ce job est le SEUL propriétaire de
    // cet appel : il le crée ET c'est lui qui le défait.
    /**
     * Cancelled by hangUp and by signOut, and the safe call makes that a no-op when it is null.
     */
    private var callJob: Job? = null

    private var followMessage: String? = null
    /**
     * Set only while an answered call follows a tablet; its current room is used for recovery and
     * for choosing the tablet to redial.
     */
    private var followPolicy: FollowPolicy? = null
    /**
     * Vrai tant qu'un écran de l'appli est au premier plan (alimenté par [setForeground]).
     * Read only by the loop condition: once it is false and no call is active, the loop exits at
     * its next check, after the current delay.
     */
    private var foreground: Boolean = false
    private var heartbeatJob: Job? = null

    /**
     * Action offered by the Interrupted screen; written only when a call ends interrupted.
     * Run by callBack only while the Interrupted screen shows; dismissInterrupted clears it.
     */
    private var lastRedial: (() -> Unit)? = null

    /**
     * Set only by onAppPaused while in a call and consumed by the next onAppResumed.
     */
    private var pausedDuringCall: Boolean = false
    /**
     * Cleared by signOut so the next account starts fresh.
     */
    private var quarantinePrompted: Boolean = false

    init {
        // Push registration happens here only if the user is already signed in when the view model
        // is built.
        if (isSignedIn()) registerPush()
        // Refresh home screen data every 10s while on Home and signed in.
        viewModelScope.launch {
            // The check runs before the delay, so a signed-in user on Home refreshes at once and
            // then every 10 s. The loop ends only when viewModelScope is cancelled.
            while (true) {
                if (_ui.value == Ui.Home && isSignedIn()) refreshAll()
                delay(REFRESH_MS)
            }
        }
        // Process-wide call events: the maintenance signal reloads the
        // maintenance state, a cancelled call drops its ring.
        viewModelScope.launch {
            /*
             * Gates maintenance reloads on sign-in state: isSignedIn is read again on every emission, so
             * signing out stops reloads without ending the collection.
             */
            /** Recharge la maintenance à chaque émission, si l'utilisateur est connecté. */
            CallEvents.maintenance.collect { if (isSignedIn()) loadMaintenance() }
        }
        viewModelScope.launch {
            /*
             * Consumes a flow of ended call ids and, when one matches the incoming call on screen, returns to
             * Home and names the caller in a notice.
             */
            /** Revient à l'accueil quand l'appel entrant affiché a été raccroché. */
            CallEvents.cancelled.collect { callId ->
                val current = _ui.value
                // Other ids, or any emission while no incoming call is shown, leave the UI unchanged.
                if (current is Ui.Incoming && current.callId == callId) {
                    _ui.value = Ui.Home
                    _notice.value = "${current.from} a raccroché"
                }
            }
        }
    }

    fun clearForgotMessage() {
        _forgotMessage.value = null
    }

    /*
     * Runs the aidant app's screen state and account flows: login, invitation activation, forgotten
     * and changed passwords, and sign-out. The stored session in AppPrefs is the source of truth, and
     * the current screen is always derived from it by initialScreen. Each network action follows one
     * pattern: it sets busy, clears the form error, and launches in viewModelScope; an ApiException
     * lands in a message flow, and finally clears busy. A successful sign-in stores the session before
     * recomputing the screen and calling refresh. signOut resets every flow at once, then ends the
     * server session in the background.
     */

    /**
     * The blank-login check runs before the server check, so a blank login with a bad URL shows
     * only the forgot message. A bad URL goes to _formError, but every server outcome goes to
     * _forgotMessage.
     */
    fun forgotPassword(serverRaw: String, login: String) {
        if (login.isBlank()) {
            _forgotMessage.value =
                "Saisis d'abord ton identifiant, puis touche « Mot de passe oublié »."
            return
        }
        val server = Ids.normalizeServerUrl(serverRaw) ?: run {
            _formError.value = "L'adresse du serveur doit commencer par https://"
            return
        }
        _busy.value = true
        viewModelScope.launch {
            try {
                val api = ApiClient(server, null)
                val response = api.forgotPassword(login)
                _forgotMessage.value = ForgotPasswordMessage.of(response)
            } catch (e: ApiException) {
                // An unreachable server gets a fixed text; any other failure shows the exception's
                // own message.
                _forgotMessage.value = if (e.unreachable) {
                    "Le serveur est injoignable pour le moment."
                } else {
                    e.message
                }
            } finally {
                _busy.value = false
            }
        }
    }

    // ---- Initialisation --------------------------------------------------

    /** Écran d'accueil selon la session déjà enregistrée (s'il y en a une). */
    private fun initialScreen(): Ui {
        // With no stored session, the app opens on Login.
        val session = prefs.session ?: return Ui.Login
        // Une session d'un compte qui n'est pas aidant est oubliée.
        if (session.account.role !in AIDANT_ROLES) {
            // Side effect: the stored session is erased, so the next start also opens on Login.
            prefs.session = null
            return Ui.Login
        }
        // A pending forced password change takes priority over Home.
        return if (session.account.mustChangePassword) Ui.ChangePassword else Ui.Home
    }

    fun isSignedIn(): Boolean = prefs.session != null

    // ---- Actions : connexion ---------------------------------------------

    fun openInvitation() { _formError.value = null; _ui.value = Ui.Invitation }

    fun closeInvitation() { _formError.value = null; _ui.value = Ui.Login }

    /**
     * Activation par code d'invitation.
     *
     * Activates an invitation, stores the returned session in preferences, picks the first screen,
     * then registers for push and refreshes. An ApiException becomes the form error, and the busy flag
     * is cleared on every outcome.
     *
     * L'activation crée son propre client sur le serveur saisi, qui n'est pas
     * encore celui de la session.
     */
    fun activateInvitation(
        serverRaw: String,
        code: String,
        login: String,
        displayName: String,
        password: String,
        email: String,
    ) {
        val server = Ids.normalizeServerUrl(serverRaw) ?: run {
            _formError.value = "L'adresse du serveur doit commencer par https://"
            return
        }
        _busy.value = true
        _formError.value = null
        viewModelScope.launch {
            try {
                val api = ApiClient(server)
                // Code, login and display name are trimmed; password and email are sent as typed.
                val session = api.activateInvitation(code.trim(), login.trim(), password, displayName.trim(), email)
                // A non-aidant account is refused with a message, and nothing is stored.
                if (session.account.role !in AIDANT_ROLES) {
                    _formError.value = "Ce compte n'est pas un compte d'aidant."
                } else {
                    // Preferences change only after activateInvitation returns, so a failed
                    // activation keeps the stored server and session.
                    prefs.serverUrl = server
                    prefs.lastLogin = login.trim()
                    prefs.session = session
                    _ui.value = if (session.account.mustChangePassword) Ui.ChangePassword else Ui.Home
                    registerPush()
                    refresh()
                }
            } catch (error: ApiException) {
                _formError.value = error.message
            } finally {
                // This also runs when a non-ApiException escapes, so busy cannot stay set.
                _busy.value = false
            }
        }
    }

    /**
     * Logs in against the given server and rejects accounts whose role is not an aidant role.
     * Otherwise it saves the server, login and session, then shows the password change screen or home.
     */
    fun login(serverRaw: String, login: String, password: String) {
        val server = Ids.normalizeServerUrl(serverRaw) ?: run {
            _formError.value = "L'adresse du serveur doit commencer par https://"
            return
        }
        // The login is trimmed for the check but the password is not, so a password of only spaces
        // passes.
        if (login.isBlank() || password.isEmpty()) {
            _formError.value = "Identifiant et mot de passe requis"
            return
        }
        _busy.value = true
        _formError.value = null
        viewModelScope.launch {
            try {
                val s = ApiClient(server, null).login(login.trim(), password)
                if (s.account.role !in AIDANT_ROLES) {
                    _formError.value = "Ce compte n'est pas un compte d'aidant."
                } else {
                    prefs.serverUrl = server; prefs.lastLogin = login.trim(); prefs.session = s
                    _ui.value = if (s.account.mustChangePassword) Ui.ChangePassword else Ui.Home
                    // Push registration and refresh run only after the session has been saved.
                    registerPush(); refresh()
                }
            } catch (e: ApiException) {
                _formError.value = e.message
            } finally {
                _busy.value = false
            }
        }
    }

    /**
     * No server URL is taken here; the call goes through the stored session's client.
     */
    fun changePassword(oldPassword: String, newPassword: String) {
        _busy.value = true
        _formError.value = null
        viewModelScope.launch {
            try {
                val api = prefs.sessions.api()
                val issued = api.changePassword(oldPassword, newPassword)
                val current = prefs.session
                // The stored session is rewritten only if one still exists when the call returns.
                if (current != null) {
                    prefs.session = current.copy(
                        account = current.account.copy(mustChangePassword = false),
                        refreshToken = issued ?: current.refreshToken,
                    )
                }
                _ui.value = Ui.Home
                refresh()
            } catch (e: ApiException) {
                _formError.value = e.message
            } finally {
                _busy.value = false
            }
        }
    }

    /**
     * Signs out locally first, then makes best-effort server calls using the session captured
     * beforehand.
     */
    override fun signOut() {
        // Stops any running call work before the state it reads is cleared.
        callJob?.cancel()
        // Les éléments non envoyés de cet aidant partent avec sa session.
        account?.id?.let { UnsentVault.clearAidant(getApplication(), it) }
        // Kept in a local before the launch, so the coroutine uses this captured value.
        val sessions = prefs.sessions
        _tablets.value = emptyList()
        _alerts.value = emptyList()
        _boxOutage.value = null
        _history.value = null
        _aidants.value = emptyList()
        _waitingRoom.value = null
        _box.value = null
        quarantinePrompted = false
        _pushOk.value = null
        _formError.value = null
        _ui.value = Ui.Login
        // The screen is already Login before the server sign-out finishes.
        viewModelScope.launch {
            sessions.signOut()
        }
    }

    // ---- AidantSession ---------------------------------------------------

    override val account: Account?
        get() = prefs.session?.account

    override val displayName: String
        get() = prefs.session?.account?.displayName.orEmpty()

    /**
     * Each call asks the stored sessions for a client, so it follows whichever session is current.
     */
    override suspend fun serverApi(): ApiClient = prefs.sessions.api()

    /*
     * Holds the caregiver app's current screen and household maintenance state in state flows, and
     * runs its network work in viewModelScope. Navigation calls switch the screen value, and opening
     * the box screen also starts a box reload. A password change updates the stored refresh token,
     * then reports an error text, or null on success, through its callback. Each maintenance action
     * calls the API and then reloads the maintenance state from the server.
     */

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
        // Without a client (no session any more) there is nothing to load.
        val api = runCatching { prefs.sessions.api() }.getOrNull() ?: return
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

    /*
     * Holds the caregiver app's screen state and server data. A single `_ui` flow picks the visible
     * screen: open methods set it, and close methods return to Home only if that screen is still
     * showing. `refresh` starts the heartbeat, reloads everything in `viewModelScope`, and keeps
     * retrying push registration until `_pushOk` is true. Box actions go through `confirmBoxAction`,
     * which turns any failure into a message with `handleFailure`. Password requests and box status
     * are loaded only for principal accounts.
     */

    private suspend fun loadPasswordRequests() {
        // Non-principal accounts get 0; if the request fails, the previous count is kept instead
        // of being reset.
        _passwordRequests.value = if (account?.role == "principal") {
            runCatching { prefs.sessions.api().passwordRequests().size }
                .getOrElse { _passwordRequests.value }
        } else 0
    }

    private suspend fun loadBox() {
        // Clearing the box for non-principal accounts keeps an earlier account's status from
        // lingering.
        if (account?.role != "principal") {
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

    /**
     * Wraps box-reset acceptance as an ApiClient action that carries the password to send.
     */
    override fun acceptBoxReset(password: String, done: (String?) -> Unit) =
        confirmBoxAction(done) { it.acceptBoxReset(password) }

    /**
     * Passes the password to the client's box release call; any failure reaches the caller.
     */
    override fun releaseBox(password: String, done: (String?) -> Unit) {
        // The household id is read before the action launches, so the cleared vault is the one
        // that was current when the release was requested.
        val householdId = account?.householdId
        confirmBoxAction({ error ->
            if (error == null && householdId != null) {
                // Unsent local data is wiped only after the server call succeeded (error is null).
                UnsentVault.clearBox(getApplication(), householdId)
            }
            done(error)
        }) { it.releaseBox(password) }
    }

    /**
     * Runs an API action, reloads the box, and reports the outcome to done.
     */
    private fun confirmBoxAction(
        done: (String?) -> Unit,
        action: suspend (ApiClient) -> Unit,
    ) {
        viewModelScope.launch {
            // `done` gets null on success, or else the message from `handleFailure`, such as
            // "Serveur injoignable" when the exception has no message.
            // The box is reloaded after a successful action, so the screen shows the new state. An
            // unreachable server gets a fixed message.
            val error = runCatching { action(prefs.sessions.api()); loadBox() }
                .exceptionOrNull()
                ?.let {
                    if (it is ApiException && it.unreachable) {
                        "Le serveur est injoignable pour le moment."
                    } else {
                        handleFailure(it)
                    }
                }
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
        UnsentVault.keeper(getApplication(), access.householdId, account?.id)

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

    private fun handleFailure(error: Throwable): String {
        // A 401 also signs out and sets the form error, but its message is still returned to the
        // caller.
        if (error is ApiException && error.code == 401) {
            signOut()
            _formError.value = "Connexion expirée, reconnecte-toi."
        }
        return error.message ?: "Serveur injoignable"
    }

    /*
     * Loads the aidant's screen state from the server and holds it in private state flows: tablets,
     * box outage, pending alerts, colleagues, a connecting flag and a server error message. refreshAll
     * fills these flows one after another using a single API handle, and only when someone is signed
     * in. dismissAlert changes the local alert list before it contacts the server. setForeground
     * records whether a screen is visible, and inCall reads the call state from _ui.
     */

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
        // A client that can't be built (the session just ended) skips this pass, so the refresh
        // loop goes on.
        val api = runCatching { prefs.sessions.api(SERVER_PATIENCE_MS) }.getOrNull() ?: return
        val tabletsLoad = runCatching {
            // The callback stores in _connecting whatever flag withSlowNotice passes to it while
            // the tablets call is running.
            withSlowNotice({ _connecting.value = it }) { api.tablets() }
        }
        tabletsLoad.onSuccess { list ->
            val entries = coroutineScope {
                // Converts each tablet concurrently, and awaitAll keeps the list order. A failed
                // online check gives a null online state instead of failing the list.
                list.map { tab ->
                    async { TabletEntry(tab.id, tab.label, runCatching { api.isTabletOnline(tab.id) }.getOrNull()) }
                }.awaitAll()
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

    fun setForeground(value: Boolean) {
        foreground = value
        // Every call with true starts the heartbeat again. A call with false only records the
        // flag.
        if (value) startHeartbeat()
    }

    private fun inCall(): Boolean = _ui.value is Ui.InCall

    /*
     * The waiting-room heartbeat loop and a single waiting-room refresh.
     */

    // Heartbeat salle d'attente : tant que l'aidant est connecté et que l'app est au premier
    // plan (ou en appel), il annonce périodiquement qu'il est présent et relève les demandeurs
    // déjà entrés. La coroutine s'exécute sur le scope du ViewModel (annulée avec lui).
    private fun startHeartbeat() {
        // The isActive check stops a second loop from starting while one runs, but a finished or
        // cancelled job lets a new one launch.
        if (!isSignedIn() || heartbeatJob?.isActive == true) return
        heartbeatJob = viewModelScope.launch {
            // Intervalle en secondes ; le serveur peut l'ajuster via la réponse au ping.
            var interval = HEARTBEAT_FALLBACK_SECONDS
            while (isSignedIn() && (foreground || inCall())) {
                // If building the api throws, that round skips both calls but still waits before
                // checking again.
                val api = runCatching { prefs.sessions.api() }.getOrNull()
                api?.run {
                    // A zero, negative or failed ping keeps the previous interval; a reply of 30
                    // makes the next wait 30000 ms. The ping and the refresh are caught
                    // separately, so a failed ping still refreshes the room.
                    runCatching { interval = waitingRoomPing(inCall()).takeIf { it > 0 } ?: interval }
                    runCatching { _waitingRoom.value = waitingRoom() }
                }
                delay(interval * 1000L)
            }
            // Toujours connecté mais plus au premier plan ni en appel : on quitte la salle.
            if (isSignedIn()) {
                // A failed leave is swallowed, and the state below is cleared anyway.
                runCatching { prefs.sessions.api().waitingRoomLeave() }
            }
            _waitingRoom.value = null
        }
    }

    // Ping immédiat pour rafraîchir la salle d'attente sans patienter jusqu'au prochain battement.
    private fun pingNow() {
        if (!isSignedIn()) return
        // Runs apart from heartbeatJob and ignores the returned interval; if the ping throws, the
        // refresh is skipped.
        viewModelScope.launch { runCatching { prefs.sessions.api().run { waitingRoomPing(inCall()); _waitingRoom.value = waitingRoom() } } }
    }

    /*
     * Holds the caregiver app's screen state, tablet list, call history, caregiver list and push
     * status in MutableStateFlows. Outgoing tablet calls, calls between caregivers and accepted
     * incoming calls all go through launchCall, each with its own label, timeout in seconds and
     * waiting text. hangUp cancels whatever callJob holds. Intents open the incoming-call screen or
     * start a tablet call, but only when the user is signed in and no call is in progress. The refresh
     * helpers cap network work at 4 seconds and swallow failures.
     */

    private suspend fun refreshPresence() {
        val present: Set<String> = runCatching {
            // A failure or a timeout becomes an empty set, so every tablet is then marked absent.
            // For example, present = {"a"} with tablets a and b gives a.present = true and
            // b.present = false.
            withTimeoutOrNull(PRESENCE_TIMEOUT_MS) { fetchPresent(this@AidantViewModel) }
        }.getOrNull() ?: emptySet()
        _tablets.value = _tablets.value.map { it.copy(present = it.id in present) }
    }

    private suspend fun refreshHistory() {
        // Best-effort : un échec laisse l'historique courant intact.
        runCatching { withTimeoutOrNull(PRESENCE_TIMEOUT_MS) { loadHistory(this@AidantViewModel) } }
            .getOrNull()?.let { _history.value = it }
    }

    /** Enregistre le jeton FCM. */
    private fun registerPush() {
        // With no initialized Firebase app, push is flagged unavailable and no token is requested.
        if (FirebaseApp.getApps(getApplication()).isEmpty()) {
            _pushOk.value = false
            return
        }
        // The token arrives asynchronously. Success registers it inside viewModelScope, and
        // failure sets _pushOk to false, which nothing here sets back to true.
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token -> viewModelScope.launch { registerPushToken(token) } }
            .addOnFailureListener { _pushOk.value = false }
    }

    /**
     * Sends the push token to the server and stores the outcome in pushOk; a null token or any thrown
     * failure yields false.
     */
    private suspend fun registerPushToken(token: String?) {
        _pushOk.value = runCatching { prefs.sessions.api().registerDevice(token!!) }.isSuccess
    }

    /** Appel vers une tablette. */
    override fun callTablet(tablet: TabletEntry): Unit = launchCall(
        label = tablet.label,
        peer = "tablet",
        timeoutSeconds = ROOM_WAIT_SECONDS,
        waitingText = "En attente de la tablette…",
        followFrom = tablet,
        redial = { callTablet(tablet) },
        canRedial = { true },
        /*
         * Uses the tablet id as the room name and passes only room and token.
         */
        join = { api -> Joined(tablet.id, api.token(tablet.id)) },
    )

    /** Appel inter-aidants. */
    override fun callAidant(aidant: AidantInfo): Unit = launchCall(
        label = aidant.displayName,
        peer = null,
        timeoutSeconds = RING_SECONDS,
        waitingText = "Ça sonne…",
        followFrom = null,
        redial = { callAidant(aidant) },
        canRedial = { true },
        /*
         * Starts a call to the aidant and builds Joined from the room, token and call id in the server's
         * reply.
         */
        join = { api ->
            val call = api.startCall(aidant.id)
            Joined(call.room, call.token, call.callId)
        },
    )

    /** Accepter un appel entrant. */
    fun accept(incoming: Ui.Incoming) {
        // The notification for this call is removed before connecting, so it doesn't linger during
        // the call.
        Notifications.cancel(getApplication(), incoming.callId)
        // The fallback and isEnabled match the caller by displayName and use the first caregiver
        // with that name.
        launchCall(
            label = incoming.from,
            peer = null,
            timeoutSeconds = ACCEPT_WAIT_SECONDS,
            waitingText = "Connexion…",
            followFrom = null,
            redial = { _aidants.value.firstOrNull { it.displayName == incoming.from }?.let(::callAidant) },
            canRedial = { _aidants.value.any { a -> a.displayName == incoming.from } },
            /*
             * An ApiClient action that confirms the incoming call is still ringing, then fetches a token for
             * its room.
             */
            /** Rejoint l'appel entrant, s'il sonne encore. */
            join = { api ->
                val status = api.callStatus(incoming.callId)
                // Any other status throws IllegalStateException, so no token is requested.
                if (status != "ringing") error("L'appel n'est plus disponible")
                Joined(incoming.room, api.token(incoming.room))
            },
        )
    }

    fun decline(incoming: Ui.Incoming) {
        Notifications.cancel(getApplication(), incoming.callId)
        _ui.value = Ui.Home
        // The screen has already returned to Home, and a failed decline request is ignored.
        viewModelScope.launch { runCatching { prefs.sessions.api().declineCall(incoming.callId) } }
    }

    /**
     * hangUp only cancels this job, and when it is null the cancel does nothing.
     */
    fun hangUp() {
        callJob?.cancel()
    }

    fun handleIntent(intent: Intent?) {
        if (intent == null || !isSignedIn()) return
        if (_ui.value is Ui.InCall) return // jamais deux appels simultanés
        when (intent.action) {
            "fr.alvoro.aidant.INCOMING" -> {
                // An intent without a callId is dropped. A missing from or room becomes an empty
                // string.
                val callId = intent.getStringExtra("callId") ?: return
                _ui.value = Ui.Incoming(
                    callId,
                    intent.getStringExtra("from").orEmpty(),
                    intent.getStringExtra("room").orEmpty(),
                )
            }
            "fr.alvoro.aidant.CALL_TABLET" -> {
                val room = intent.getStringExtra("room").orEmpty()
                // A blank room is ignored. A missing or blank from becomes "la tablette", so from
                // = " " still yields that label.
                if (room.isBlank()) return
                callTablet(TabletEntry(room, intent.getStringExtra("from")?.ifBlank { null } ?: "la tablette"))
            }
        }
    }

    /*
     * Runs one outgoing call from start to end inside a single coroutine job: it joins through the API
     * client, connects a CallSession, waits for the peer's identity to appear, then watches the call
     * and tries to recover after each incident. The screen state, call status text, current session,
     * follow policy and redial action are held in state flows and fields that the job updates as it
     * goes. Starting a call cancels the previous job. A finishing job checks that it is still callJob
     * before it clears the session or changes the screen. Cleanup always runs, even on cancellation.
     */

    /**
     * Lance un appel : rejoindre, attendre que le pair décroche, surveiller
     * l'appel et le reprendre après un incident, puis rendre l'écran.
     * [peer] est l'identité attendue dans la salle ; null = n'importe quel participant.
     */
    private fun launchCall(
        label: String,
        peer: String?,
        timeoutSeconds: Int,
        waitingText: String,
        followFrom: TabletEntry?,
        redial: () -> Unit,
        canRedial: () -> Boolean,
        join: suspend (ApiClient) -> Joined,
    ) {
        // Le pair est-il présent parmi ces identités ?
        fun present(identities: List<String>): Boolean =
            if (peer == null) identities.isNotEmpty() else peer in identities

        // The previous job's finally block still disconnects and ends its own call, but once
        // callJob has been replaced its ownership checks keep it from touching the successor's
        // session or screen.
        callJob?.cancel()
        _notice.value = null
        _ui.value = Ui.InCall(label)
        _callStatus.value = "Connexion…"
        pingNow()

        val isPeer = { identities: List<String> -> present(identities) }

        // Tout l'appel tient dans UN job.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            // Ce job se reconnaît lui-même : annulé pour laisser la main à un
            // autre, il ne doit ni défaire l'appel de son successeur, ni
            // pousser l'accueil sous ses pieds.
            val me = coroutineContext[Job]
            // Without a client (the session has ended) the call can't start: the screen goes back
            // with the reason, so it never stays on "Connexion…".
            val client = runCatching { prefs.sessions.api() }.getOrElse {
                val error = handleFailure(it)
                if (callJob === me && isSignedIn()) { _ui.value = Ui.Home; _notice.value = error }
                return@launch
            }
            // These locals are read in finally, so each is set as soon as its step succeeds:
            // callId enables endCall or cancelCall, and s enables close.
            var s: CallSession? = null
            var callId: String? = null
            var answered = false
            var result: String? = null
            var interruptable = false
            try {
                val joined = join(client)
                callId = joined.callId
                s = CallSession(getApplication())
                s.connect(client.livekitUrl, joined.token)
                _session.value = s
                s.setMedia(true)
                _callStatus.value = waitingText

                // With timeoutSeconds = 30 the peer has 30000 ms of elapsedRealtime, which is
                // about 60 rounds of 500 ms.
                val deadline = SystemClock.elapsedRealtime() + timeoutSeconds * 1000L
                var tick = 0
                while (SystemClock.elapsedRealtime() < deadline) {
                    if (present(s.state.value.remoteIdentities)) {
                        answered = true
                        break
                    }
                    // Toutes les deux secondes, demander au serveur si l'appel a été refusé.
                    val id = callId
                    // tick counts 500 ms rounds, so tick % 4 == 0 checks the server at ticks 0, 4,
                    // 8 and so on, once every two seconds. A failing status call counts as not
                    // declined.
                    if (id != null && tick % 4 == 0) {
                        if (runCatching { client.callStatus(id) }.getOrNull() == "declined") {
                            result = "$label a refusé l'appel"
                            break
                        }
                    }
                    tick++
                    delay(500L)
                }
                // Picks the closing message. An answered call gives the outcome of its watch loop.
                // Otherwise it is the refusal message, or a no-answer message whose wording
                // depends on whether the join returned a call id.
                result =
                    if (answered) {
                        _callStatus.value = "En appel avec $label"
                        var media: CallSession = s
                        // Following is enabled only when the call started from a tablet entry.
                        val policy = followFrom?.let { FollowPolicy(it.id) }
                        followPolicy = policy
                        var outcome: String? = "Appel terminé"
                        var gone = false
                        // Surveiller l'appel ; à chaque incident, tenter une reprise.
                        while (true) {
                            // true means an incident to recover from; false means the call ended
                            // normally, and the loop exits.
                            val trouble =
                                if (policy != null) {
                                    followCall(client, media, policy, isPeer)
                                } else {
                                    awaitTrouble(media, isPeer)
                                }
                            if (trouble) {
                                // Prefers the session currently published and falls back to the
                                // one being watched.
                                media = _session.value ?: media
                                _callStatus.value = "Connexion perdue, reprise…"
                                // Recovery targets the room the policy currently follows, or else
                                // the room returned by the join.
                                val room = policy?.current ?: joined.room
                                val (verdict, recovered) = recover(client, room, media, isPeer)
                                // s is updated too, so finally closes the session that
                                // recovery returned.
                                s = recovered
                                media = recovered
                                when (verdict) {
                                    Recovery.BACK -> {
                                        // Le titre reprend le libellé affiché.
                                        _callStatus.value = "En appel avec ${(_ui.value as? Ui.InCall)?.label ?: label}"
                                    }
                                    Recovery.BYE -> break
                                    Recovery.FAILED -> {
                                        gone = true
                                        outcome = "Appel interrompu"
                                        break
                                    }
                                }
                            } else {
                                break
                            }
                        }
                        // Only a failed recovery leads to the Interrupted screen. A normal end or
                        // BYE returns to Home with outcome as the notice.
                        if (gone) {
                            interruptable = true
                        }
                        outcome
                    } else {
                        result
                            ?: if (callId != null) "$label ne répond pas"
                            else "$label ne répond pas : l'app tablette est-elle ouverte ?"
                    }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                result =
                    if (e is ApiException) {
                        handleFailure(e)
                    } else {
                        e.message ?: "Appel impossible"
                    }
            } finally {
                // Se défaire de l'appel, même annulé.
                /*
                 * Cleans up after a call coroutine. It cancels an unanswered call and says bye on an answered,
                 * uninterrupted one, then clears the shared session and follow state and closes each session once.
                 */
                /** Nettoyage de fin d'appel : annule ou raccroche, puis ferme les sessions. */
                withContext(NonCancellable) {
                    // NonCancellable lets the cleanup and the server calls run even though this job
                    // may be cancelled. The published session is this call's only while this job
                    // still owns the call: after a followed switch it is the one in use, not s.
                    val last = if (callJob === me) _session.value else null
                    if (answered && !interruptable) runCatching { (last ?: s)?.sendBye() }
                    // Only the current call job clears follow state, so a newer call's state survives.
                    if (callJob === me) { _session.value = null; _follow.value = null; followMessage = null }
                    last?.close()
                    // Ferme aussi la session locale si ce n'est pas celle déjà fermée.
                    if (s !== last) s?.close()
                    // An unanswered call is cancelled, an answered one ended.
                    // Errors from the cancel request are discarded, so cleanup always goes on.
                    val id = callId
                    if (id != null) runCatching { if (answered) client.endCall(id) else client.cancelCall(id) }
                }
                // Rendre réclame que ce job soit encore maître de l'écran : si
                // un successeur s'est annoncé, il n'a pas le droit de devenir
                // accueil sous les pieds d'un vivant.
                if (callJob === me && isSignedIn()) {
                    // Interrupted keeps the label currently shown. It offers redial when a tablet
                    // is known or when canRedial allows it.
                    if (interruptable) {
                        val interruptedLabel = (_ui.value as? Ui.InCall)?.label ?: label
                        // Depuis quelle tablette reprendre ? Celle que l'appel
                        // suivait en dernier, sinon celle de départ.
                        val from =
                            followPolicy?.current
                                ?.let { at -> _tablets.value.find { it.id == at } }
                                ?: followFrom
                        // Redial goes back to that tablet when one is found; otherwise it uses the
                        // caller's redial.
                        lastRedial =
                            if (from != null) {
                                { callTablet(from) }
                            } else {
                                redial
                            }
                        _ui.value = Ui.Interrupted(interruptedLabel, from != null || canRedial())
                        _notice.value = null
                    } else {
                        _ui.value = Ui.Home
                        _notice.value = result
                    }
                    refresh()
                    pingNow()
                }
                // Cleared only by the owning job, so a successor's policy survives.
                if (callJob === me) followPolicy = null
            }
        }
        // The job is LAZY so callJob is assigned before the job starts; otherwise its callJob ===
        // me checks could run against the previous value.
        callJob = job
        job.start()
    }

    /*
     * Keeps the current call session in a state flow so the screen always follows whichever session is
     * live. awaitTrouble turns each call state into a health value through healthOf and waits for the
     * first one that is not OK. recover then loops until a deadline. It returns as soon as the peer
     * says bye or is back, and it rebuilds a session whenever the room is disconnected. It always
     * returns the session in use together with the outcome, which may differ from the one passed in.
     */

    /**
     * Disposition d'un [CallState] observé selon les identités distantes
     * présentes dans la salle ; [present] dit si le pair attendu y figure.
     */
    private fun healthOf(
        state: CallState,
        present: (List<String>) -> Boolean,
    ): CallHealth =
        callHealth(
            state.peerSaidBye,
            state.connection == Room.State.DISCONNECTED,
            state.connection == Room.State.CONNECTED,
            present(state.remoteIdentities),
        )

    /**
     * Suspend jusqu'à la première disposition non saine de l'appel ;
     * renvoie vrai si c'est un [CallHealth.TROUBLE].
     */
    private suspend fun awaitTrouble(
        session: CallSession,
        present: (List<String>) -> Boolean,
    ): Boolean {
        // Dropping repeated health values means each change is seen once; the result is true only
        // for TROUBLE and false for any other non-OK value.
        return session.state
            .map { healthOf(it, present) }
            .distinctUntilChanged()
            .first { it != CallHealth.OK } == CallHealth.TROUBLE
    }

    /**
     * Tente de rétablir l'appel pendant au plus [graceMs] : [Recovery.BYE] si le
     * pair a raccroché, [Recovery.BACK] s'il est de nouveau présent, sinon
     * [Recovery.FAILED] à l'échéance. Une salle déconnectée est remplacée par
     * une session neuve ; sans déconnexion, l'état est sondé toutes les [pollMs].
     */
    private suspend fun recover(
        client: ApiClient,
        room: String,
        start: CallSession,
        present: (List<String>) -> Boolean,
    ): Pair<Recovery, CallSession> {

        val graceMs = RECOVERY_SECONDS * 1000L
        val pollMs = 500L

        // elapsedRealtime is monotonic, so wall-clock changes do not move the window; starting at
        // 1,000 ms gives a deadline of 21,000 ms.
        val deadline = SystemClock.elapsedRealtime() + graceMs
        var cur = start
        // The deadline is only checked at the top of each pass, so a slow connect can run past it.
        while (SystemClock.elapsedRealtime() < deadline) {
            val st = cur.state.value
            when {
                // Bye is tested first, so a hang-up wins even while the room is still connected.
                st.peerSaidBye -> return Recovery.BYE to cur
                st.connection == Room.State.CONNECTED && present(st.remoteIdentities) ->
                    return Recovery.BACK to cur

                st.connection == Room.State.DISCONNECTED -> {
                    // Salle perdue : recréer une session neuve, la rendre
                    // visible à l'UI puis fermer l'ancienne.
                    var rebuilt: CallSession? = null
                    try {
                        val fresh = CallSession(getApplication())
                        // Recorded before connect so a failing token or connect still lets both
                        // catch blocks close this half-built session.
                        rebuilt = fresh
                        fresh.connect(client.livekitUrl, client.token(room))
                        fresh.setMedia(true)
                        // Published before the old session is closed, so observers never hold a
                        // closed session as current; errors from closing are ignored.
                        _session.value = fresh
                        cur.runCatching { close() }
                        cur = fresh
                    } catch (cause: CancellationException) {
                        // Annulation : fermer la session neuve hors annulation, puis propager.
                        withContext(NonCancellable) {
                            // NonCancellable lets close finish in a cancelled coroutine;
                            // rethrowing keeps the cancellation from falling into the generic
                            // handler below.
                            rebuilt?.close()
                        }

                        throw cause
                    } catch (_: Exception) {
                        rebuilt?.close()

                        // cur is still the old disconnected session, so after this 2 s pause the
                        // next pass tries another rebuild while time remains.
                        delay(RETRY_MS)
                    }

                    // Retour à la boucle : la branche CONNECTED valide la
                    // nouvelle session, sinon un nouvel essai suit.
                }
                else -> delay(pollMs)
            }
        }
        // On timeout the last session in use, old or rebuilt, is still handed back with FAILED.
        return Recovery.FAILED to cur
    }

    /*
     * Holds the aidant screen state as flows and drives it from user and lifecycle actions. The pause
     * and resume pair restarts the camera on the current session, but only after a pause that happened
     * during a call. The interrupted-screen actions either run or drop the recorded redial. Manual
     * tablet choices reach the follow policy through a conflated channel. publishFollow rebuilds the
     * follow view from the policy, the tablet list and the message. Two suspend routines read the
     * box's present tablet and open a session joined by a tablet, returning null or Unreachable when
     * they fail.
     */

    /** Marks a move to the background during a call, so the camera is restarted on return. */
    fun onAppPaused() {
        // Only a pause during a call asks for a camera restart on resume.
        if (_ui.value is Ui.InCall) pausedDuringCall = true
    }
    fun onAppResumed() {
        if (!pausedDuringCall) return
        // Cleared before the restart, so a second resume without a new pause does nothing.
        pausedDuringCall = false
        restartCamera()
    }

    /** Restarts the camera on the current call session, if there is one. */
    fun restartCamera() {
        val current = _session.value ?: return
        // The job gets the session read above, so a later change to _session does not redirect it.
        viewModelScope.launch { current.restartCameraMedia() }
    }

    /**
     * Restarts the call session's media and discards any failure the restart throws.
     */
    private suspend fun CallSession.restartCameraMedia() {
        runCatching { restartMedia() }
    }

    /**
     * Dials again with the recorded redial while the interrupted screen shows.
     * No-op when there is nothing to redial.
     */
    fun callBack() {
        if (_ui.value !is Ui.Interrupted) return
        lastRedial?.invoke()
    }

    /** Dismiss the "call dropped" screen without dialling again. */
    fun dismissInterrupted() {
        if (_ui.value is Ui.Interrupted) _ui.value = Ui.Home
        // Cleared even when the Interrupted screen is not showing.
        lastRedial = null
    }

    /**
     * On a conflated channel, trySend does not wait; it replaces any choice not yet taken.
     */
    fun chooseTablet(tablet: TabletEntry) { manualChoices.trySend(tablet) }

    /** Resume following, clear the message, then re-publish. */
    fun resumeFollow() {
        followPolicy?.resume()
        // Cleared first so the republished FollowUi carries no message.
        followMessage = null
        publishFollow()
    }

    private fun publishFollow() {
        // Without a policy nothing is published and _follow keeps its last value.
        val policy = followPolicy ?: return
        _follow.value = FollowUi(
            currentTabletId = policy.current,
            automatic = policy.following,
            boxReachable = policy.boxReachable,
            tablets = _tablets.value,
            message = followMessage,
        )
    }

    /**
     * The position reader: the box's present tablet over the creator API. "Not
     * here" is `id = null`; a throw, a timeout or a missing route or access is
     * `Unreachable`.
     */
    private suspend fun readPosition(): FollowSample = try {
        // A 4000 ms limit; on timeout the block gives null, which the elvis below turns into
        // Unreachable.
        withTimeoutOrNull(PRESENCE_TIMEOUT_MS) {
            val link = resolveBoxLink(getApplication(), this@AidantViewModel)
            // A missing route or access also yields null and so Unreachable.
            val route = link.route ?: return@withTimeoutOrNull null
            val access = link.access ?: return@withTimeoutOrNull null
            val api = CreatorApi(route.base, access.token)
            // Takes the first tablet marked present; when none is, the result is Present(null).
            FollowSample.Present(api.tablets().firstOrNull { it.present }?.id)
        }
    } catch (_: Throwable) {
        // Any throw ends here and is mapped to Unreachable by the elvis.
        null
    } ?: FollowSample.Unreachable

    /**
     * The join hand-off: a fresh session at `target`. Null on failure to connect
     * or when no tablet joins before the deadline.
     *
     * Cancellation is not reported as failure: the session is cleaned up inside
     * NonCancellable and the cancellation is rethrown.
     */
    private suspend fun joinTablet(client: ApiClient, target: TabletEntry): CallSession? {
        // A new session for each attempt; it is closed on every path that does not return it.
        val next = CallSession(getApplication())
        try {
            next.connect(client.livekitUrl, client.token(target.id))
            // A 15000 ms deadline on the monotonic clock, polled every 500 ms, gives about 30 checks.
            val deadline = SystemClock.elapsedRealtime() + CallFollow.SWITCH_WAIT_SECONDS * 1000L
            while (SystemClock.elapsedRealtime() < deadline) {
                // Counts as joined once a remote participant with identity "tablet" is present.
                if ("tablet" in next.state.value.remoteIdentities) return next
                delay(500)
            }
        } catch (cancel: CancellationException) {
            withContext(NonCancellable) { next.close() }
            throw cancel
        } catch (_: Exception) { /* not joined */ }
        // Reached after a timeout or a connect failure, so the unjoined session is closed.
        next.close()
        return null
    }

    /*
     * Keeps a live call on the right tablet. followCall checks the active session's health every 500
     * ms and moves the call either to a tablet picked by hand or to one the position policy names.
     * Hand picks arrive through a conflated channel and pause the policy, while position samples are
     * taken at most every 3 s. A switch publishes the new session before closing the old one, then
     * updates the UI and status flows.
     */

    /** Suit l'appel en cours : bascule vers la tablette choisie à la main ou déduite
     *  de la position (relevée toutes les 3 s), vérifiée toutes les 500 ms.
     *  Renvoie false sur « bye », true quand l'appel est en difficulté. */
    private suspend fun followCall(
        client: ApiClient,
        first: CallSession,
        policy: FollowPolicy,
        present: (List<String>) -> Boolean,
    ): Boolean {
        followMessage = null
        // Drains any pick left over from an earlier follow, so it does not cause a switch as soon
        // as the loop starts.
        manualChoices.tryReceive()
        var active = first
        var nextPoll = SystemClock.elapsedRealtime()
        publishFollow()
        while (true) {
            when (healthOf(active.state.value, present)) {
                CallHealth.BYE -> return false
                CallHealth.TROUBLE -> return true
                CallHealth.OK -> {}
            }
            var target: TabletEntry? = null
            // A hand pick wins over position, and with a conflated channel only the latest pending
            // pick is kept.
            val chosen = manualChoices.tryReceive().getOrNull()
            val now = SystemClock.elapsedRealtime()
            if (chosen != null) {
                policy.pause()
                // Picking the tablet already in use only pauses the policy, without a rejoin.
                if (chosen.id != policy.current) target = chosen
            } else if (now >= nextPoll) {
                // A sample at 10000 ms sets the next one at 13000 ms, so position is read about
                // every sixth pass of the loop.
                nextPoll = now + CallFollow.POLL_MS
                val id = policy.onSample(readPosition(), SystemClock.elapsedRealtime())
                if (id != null) {
                    // An id missing from the known list still leads to a switch, under a generic
                    // label.
                    target = _tablets.value.firstOrNull { it.id == id }
                        ?: TabletEntry(id, "la tablette")
                }
            }
            val wanted = target
            if (wanted != null) {
                val next = joinTablet(client, wanted)
                if (next != null) {
                    val previous = active
                    // Observers get the new session before the old one is closed.
                    _session.value = next
                    previous.close()
                    next.setMedia(true)
                    active = next
                    policy.switched(wanted.id)
                    followMessage = null
                    _ui.value = Ui.InCall(wanted.label)
                    _callStatus.value = "En appel avec ${wanted.label}"
                } else {
                    // A failed join leaves the call on the active session, and the policy is given
                    // the id and time of the failure.
                    policy.switchFailed(wanted.id, SystemClock.elapsedRealtime())
                    followMessage =
                        "${wanted.label} ne r\u00e9pond pas : l'appel reste sur l'\u00e9cran actuel"
                }
            }
            publishFollow()
            delay(FOLLOW_TICK_MS)
        }
    }
}
