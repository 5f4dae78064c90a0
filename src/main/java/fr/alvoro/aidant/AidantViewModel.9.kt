/*
 * Runs one outgoing call from start to end inside a single coroutine job: it joins through the API
 * client, connects a CallSession, waits for the peer's identity to appear, then watches the call
 * and tries to recover after each incident. The screen state, call status text, current session,
 * follow policy and redial action are held in state flows and fields that the job updates as it
 * goes. Starting a call cancels the previous job. A finishing job checks that it is still callJob
 * before it clears the session or changes the screen. Cleanup always runs, even on cancellation.
 */
package fr.alvoro.aidant

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.alvoro.core.ApiClient
import fr.alvoro.core.ApiException
import fr.alvoro.core.CallSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Extends AndroidViewModel so the call job lives in viewModelScope, which is cancelled when the
 * view model is cleared.
 */
class AidantViewModel(application: Application) : AndroidViewModel(application), AidantSession {

    private companion object

    /**
     * Screen state: starts on Home and moves to InCall, then to Interrupted or back to Home as a
     * call progresses.
     */
    private val _ui = MutableStateFlow<Ui>(Ui.Home)

    // L'appel en cours (un seul à la fois). Ce job est le SEUL propriétaire de
    // cet appel : il le crée ET c'est lui qui le défait.
    private var callJob: Job? = null

    /**
     * Set only while an answered call follows a tablet; its current room is used for recovery and
     * for choosing the tablet to redial.
     */
    private var followPolicy: FollowPolicy? = null

    /**
     * Action offered by the Interrupted screen; written only when a call ends interrupted.
     */
    private var lastRedial: (() -> Unit)? = null

    private val _tablets = MutableStateFlow<List<TabletEntry>>(emptyList())

    /**
     * Message shown on Home after a call ends; null shows nothing.
     */
    private val _notice = MutableStateFlow<String?>(null)

    private val _callStatus = MutableStateFlow("")
    val callStatus: StateFlow<String> = _callStatus

    /**
     * Session exposed to the UI; null whenever no call owns the media.
     */
    private val _session = MutableStateFlow<CallSession?>(null)
    val session: StateFlow<CallSession?> = _session

    // Issue d'une tentative de reprise après un incident.
    private enum class Recovery { BACK, BYE, FAILED }

    /**
     * Lance un appel : rejoindre, attendre que le pair décroche, surveiller
     * l'appel et le reprendre après un incident, puis rendre l'écran.
     */
    private fun launchCall(
        label: String,
        peer: String,
        timeoutSeconds: Int,
        waitingText: String,
        followFrom: TabletEntry?,
        redial: () -> Unit,
        canRedial: () -> Boolean,
        join: suspend (ApiClient) -> Joined,
    ) {
        // Le pair est-il présent parmi ces identités ?
        fun present(identities: List<String>): Boolean = peer in identities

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
            val client = prefs.sessions.api()
            // Ce job se reconnaît lui-même : annulé pour laisser la main à un
            // autre, il ne doit ni défaire l'appel de son successeur, ni
            // pousser l'accueil sous ses pieds.
            val me = coroutineContext[Job]
            // These locals are read in finally, so each is set as soon as its step succeeds:
            // callId enables endCall, and s enables disconnect.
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
                        var media = s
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
                                val (verdict, back) = recover(client, room, media, isPeer)
                                // s is updated too, so finally disconnects the session that
                                // recovery returned.
                                s = back
                                media = back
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
                withContext(NonCancellable) {
                    // NonCancellable lets disconnect and endCall run even though this job may be
                    // cancelled; an endCall failure is ignored.
                    if (callJob === me) _session.value = null
                    s?.disconnect()
                    val id = callId
                    if (id != null) runCatching { client.endCall(id) }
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
}
