/*
 * Runs the aidant app's screen state and account flows: login, invitation activation, forgotten
 * and changed passwords, and sign-out. The stored session in AppPrefs is the source of truth, and
 * the current screen is always derived from it by initialScreen. Each network action follows one
 * pattern: it sets busy, clears the form error, and launches in viewModelScope; an ApiException
 * lands in a message flow, and finally clears busy. A successful sign-in stores the session before
 * recomputing the screen and calling refresh. signOut resets every flow at once, then ends the
 * server session in the background.
 */
package fr.alvoro.aidant

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.alvoro.core.Account
import fr.alvoro.core.AidantInfo
import fr.alvoro.core.ApiClient
import fr.alvoro.core.ApiException
import fr.alvoro.core.AppPrefs
import fr.alvoro.core.BoxOutage
import fr.alvoro.core.BoxStatus
import fr.alvoro.core.CallSession
import fr.alvoro.core.ForgotPasswordMessage
import fr.alvoro.core.Ids
import fr.alvoro.core.PendingAlert
import fr.alvoro.core.WaitingRoomView
import fr.alvoro.creator.BoxEscalation
import fr.alvoro.creator.UnsentVault
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Also acts as the AidantSession that other screens use for the account, display name, API client,
 * push readiness, waiting room and sign-out.
 */
class AidantViewModel(app: Application) : AndroidViewModel(app), AidantSession {

    // ---- Modèles d'interface ---------------------------------------------

    private var callJob: Job? = null

    /**
     * Must stay declared above _ui, because property initializers run in order and initialScreen
     * reads prefs while _ui is being built.
     */
    val prefs = AppPrefs(app)

    /**
     * Computed once at construction; later screen changes are explicit assignments.
     */
    private val _ui = MutableStateFlow(initialScreen())
    private val _tablets = MutableStateFlow<List<TabletEntry>>(emptyList())
    private val _boxOutage = MutableStateFlow<BoxOutage?>(null)
    private val _alerts = MutableStateFlow<List<PendingAlert>>(emptyList())
    /**
     * Null, which signOut restores, means not loaded yet, unlike an empty list.
     */
    private val _history = MutableStateFlow<List<BoxEscalation>?>(null)
    private val _box = MutableStateFlow<BoxStatus?>(null)
    private val _aidants = MutableStateFlow<List<AidantInfo>>(emptyList())
    private val _formError = MutableStateFlow<String?>(null)
    private val _forgotMessage = MutableStateFlow<String?>(null)

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** État de préparation des notifications push. null = pas encore vérifié. */
    private val _pushOk = MutableStateFlow<Boolean?>(null)
    override val pushOk: StateFlow<Boolean?> = _pushOk.asStateFlow()

    val callStatus: StateFlow<String>
    val session: StateFlow<CallSession>

    private val _waitingRoom = MutableStateFlow<WaitingRoomView?>(null)
    override val waitingRoom: StateFlow<WaitingRoomView?> = _waitingRoom.asStateFlow()

    val follow: StateFlow<FollowUi>

    /**
     * Cleared by signOut so the next account starts fresh.
     */
    private var quarantinePrompted = false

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

    /** Activation par code d'invitation. */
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
                // The session is saved first so initialScreen sees it; a non-aidant account is
                // erased there at once and the screen falls back to Login.
                prefs.session = ApiClient(server, null)
                    .activateInvitation(code, login, password, displayName, email)
                _ui.value = initialScreen()
                refresh()
            } catch (e: ApiException) {
                _formError.value = e.message
            } finally {
                _busy.value = false
            }
        }
    }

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
                prefs.session = ApiClient(server, null).login(login, password)
                _ui.value = initialScreen()
                refresh()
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

    override fun signOut() {
        // Stops any running call work before the state it reads is cleared.
        callJob?.cancel()
        // Les éléments non envoyés de cet aidant partent avec sa session.
        account?.id?.let { UnsentVault.clearAidant(getApplication<Application>(), it) }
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
}
