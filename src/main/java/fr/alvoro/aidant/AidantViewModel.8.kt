/*
 * Holds the caregiver app's screen state, tablet list, call history, caregiver list and push
 * status in MutableStateFlows. Outgoing tablet calls, calls between caregivers and accepted
 * incoming calls all go through launchCall, each with its own label, timeout in seconds and
 * waiting text. hangUp cancels whatever callJob holds. Intents open the incoming-call screen or
 * start a tablet call, but only when the user is signed in and no call is in progress. The refresh
 * helpers cap network work at 4 seconds and swallow failures.
 */
package fr.alvoro.aidant

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import fr.alvoro.core.AidantInfo
import fr.alvoro.creator.BoxEscalation
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow

class AidantViewModel(application: Application) : AndroidViewModel(application), AidantSession {
    /**
     * hangUp only cancels this job, and when it is null the cancel does nothing.
     */
    private var callJob: Job? = null

    private val _ui = MutableStateFlow<Ui>(Ui.Home)
    private val _tablets = MutableStateFlow<List<TabletEntry>>(emptyList())
    private val _history = MutableStateFlow<List<BoxEscalation>>(emptyList())
    private val _aidants = MutableStateFlow<List<AidantInfo>>(emptyList())
    private val _pushOk = MutableStateFlow(true)

    private companion object

    private suspend fun refreshPresence() {
        val present: Set<String> = runCatching {
            // A failure or a timeout becomes an empty set, so every tablet is then marked absent.
            // For example, present = {"a"} with tablets a and b gives a.present = true and
            // b.present = false.
            withTimeoutOrNull(4_000) { fetchPresent(this@AidantViewModel) }
        }.getOrNull() ?: emptySet()
        _tablets.value = _tablets.value.map { it.copy(present = it.id in present) }
    }

    private suspend fun refreshHistory() {
        // Best-effort : un échec laisse l'historique courant intact.
        runCatching { withTimeoutOrNull(4_000) { loadHistory(this@AidantViewModel) } }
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
            .addOnSuccessListener { token -> viewModelScope.launch { registerToken(token) } }
            .addOnFailureListener { _pushOk.value = false }
    }

    /** Appel vers une tablette. */
    override fun callTablet(tablet: TabletEntry) = launchCall(
        label = tablet.label,
        hint = "tablet",
        timeoutS = 30,
        waitingHint = "En attente de la tablette…",
        tablet = tablet,
        session = { tabletCallSession(tablet) },
    )

    /** Appel inter-aidants. */
    override fun callAidant(aidant: AidantInfo) = launchCall(
        label = aidant.displayName,
        hint = null,
        timeoutS = 45,
        waitingHint = "Ça sonne…",
        fallback = { callAidant(aidant) },
        session = { aidantCallSession(aidant) },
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
            hint = null,
            timeoutS = 15,
            waitingHint = "Connexion…",
            fallback = { _aidants.value.firstOrNull { it.displayName == incoming.from }?.let(::callAidant) },
            isEnabled = { _aidants.value.any { a -> a.displayName == incoming.from } },
            session = { incomingCallSession(incoming) },
        )
    }

    fun decline(incoming: Ui.Incoming) {
        Notifications.cancel(getApplication(), incoming.callId)
        _ui.value = Ui.Home
        // The screen has already returned to Home, and a failed decline request is ignored.
        viewModelScope.launch { runCatching { prefs.sessions.api().declineCall(incoming.callId) } }
    }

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
}
