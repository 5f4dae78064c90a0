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
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.alvoro.core.AidantInfo
import fr.alvoro.core.AppPrefs
import fr.alvoro.core.BoxOutage
import fr.alvoro.core.BoxStatus
import fr.alvoro.core.CallSession
import fr.alvoro.core.PendingAlert
import fr.alvoro.core.WaitingRoomView
import fr.alvoro.creator.BoxEscalation
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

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
     */
    private val _ui = MutableStateFlow<Ui>(initialScreen())
    val ui: StateFlow<Ui> = _ui.asStateFlow()

    private val _tablets = MutableStateFlow<List<TabletEntry>>(emptyList())
    override val tablets: StateFlow<List<TabletEntry>> = _tablets.asStateFlow()
    private val _boxOutage = MutableStateFlow<BoxOutage?>(null)
    override val boxOutage: StateFlow<BoxOutage?> = _boxOutage.asStateFlow()
    private val _alerts = MutableStateFlow<List<PendingAlert>>(emptyList())
    override val alerts: StateFlow<List<PendingAlert>> = _alerts.asStateFlow()
    /**
     * The flow starts as null rather than an empty list, so observers can tell "nothing set yet"
     * apart from an empty history.
     */
    private val _history = MutableStateFlow<List<BoxEscalation>?>(null)
    override val history: StateFlow<List<BoxEscalation>?> = _history.asStateFlow()
    private val _box = MutableStateFlow<BoxStatus?>(null)
    override val box: StateFlow<BoxStatus?> = _box.asStateFlow()
    private val _aidants = MutableStateFlow<List<AidantInfo>>(emptyList())
    override val aidants: StateFlow<List<AidantInfo>> = _aidants.asStateFlow()
    private val _notice = MutableStateFlow<String?>(null)
    override val notice: StateFlow<String?> = _notice.asStateFlow()
    private val _connecting = MutableStateFlow(false)
    override val connecting: StateFlow<Boolean> = _connecting.asStateFlow()
    private val _serverError = MutableStateFlow<String?>(null)
    override val serverError: StateFlow<String?> = _serverError.asStateFlow()
    private val _formError = MutableStateFlow<String?>(null)
    val formError: StateFlow<String?> = _formError.asStateFlow()
    private val _forgotMessage = MutableStateFlow<String?>(null)
    val forgotMessage: StateFlow<String?> = _forgotMessage.asStateFlow()
    /**
     * The flow is a counter rather than a flag. StateFlow drops a value equal to the current one,
     * so a repeated maintenance signal must raise the count for collectors to see it again, for
     * example 0 to 1 to 2.
     */
    private val _passwordRequests = MutableStateFlow(0)
    override val passwordRequests: StateFlow<Int> = _passwordRequests.asStateFlow()
    private val _maintenance = MutableStateFlow(MaintenanceState())
    override val maintenance: StateFlow<MaintenanceState> = _maintenance.asStateFlow()
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()
    private val _pushOk = MutableStateFlow<Boolean?>(null)
    val pushOk: StateFlow<Boolean?> = _pushOk.asStateFlow()
    private val _callStatus = MutableStateFlow("")
    val callStatus: StateFlow<String> = _callStatus.asStateFlow()
    private val _session = MutableStateFlow<CallSession?>(null)
    val session: StateFlow<CallSession?> = _session.asStateFlow()
    private val _waitingRoom = MutableStateFlow<WaitingRoomView?>(null)
    val waitingRoom: StateFlow<WaitingRoomView?> = _waitingRoom.asStateFlow()
    private val _follow = MutableStateFlow<FollowUi?>(null)
    val follow: StateFlow<FollowUi?> = _follow.asStateFlow()

    // Tablets picked by hand; only the latest pick is kept.
    private val manualChoices = Channel<TabletEntry>(Channel.CONFLATED)

    /**
     * Cancelled by the CallEvents.cancelled collector in init, and the safe call makes that a
     * no-op when it is null.
     */
    private var callJob: Job? = null

    private var followMessage: String? = null
    private var followPolicy: FollowPolicy? = null
    private var foreground: Boolean = false
    private var heartbeatJob: Job? = null

    private var lastRedial: (() -> Unit)? = null

    private var pausedDuringCall: Boolean = false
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
        // Process-wide call events: the maintenance signal pulses the
        // password prompt, a cancelled call drops the ring.
        viewModelScope.launch {
            // The increment reads and then writes the counter. Each maintenance emission raises it
            // by exactly one.
            CallEvents.maintenance.collect { _passwordRequests.value = _passwordRequests.value + 1 }
        }
        viewModelScope.launch {
            CallEvents.cancelled.collect { callJob?.cancel() }
        }
    }

    fun clearForgotMessage() {
        _forgotMessage.value = null
    }

}
