/*
 * Keeps a live call on the right tablet. followCall checks the active session's health every 500
 * ms and moves the call either to a tablet picked by hand or to one the position policy names.
 * Hand picks arrive through a conflated channel and pause the policy, while position samples are
 * taken at most every 3 s. A switch publishes the new session before closing the old one, then
 * updates the UI and status flows.
 */
package fr.alvoro.aidant

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import fr.alvoro.core.ApiClient
import fr.alvoro.core.CallSession
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

class AidantViewModel(private val app: Application) : AndroidViewModel(app), AidantSession {

    private var followMessage: String? = null
    private val _ui = MutableStateFlow<Ui>(Ui.List)
    private val _tablets = MutableStateFlow<List<TabletEntry>>(emptyList())
    private val _callStatus = MutableStateFlow("")
    private val _session = MutableStateFlow<CallSession?>(null)
    // Tablettes choisies à la main pendant le suivi ; prioritaires sur la position.
    private val manualChoices = Channel<TabletEntry>(Channel.CONFLATED)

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
                nextPoll = now + 3000L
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
            delay(500L)
        }
    }

    private companion object

    private enum class Recovery {
        BACK,
        BYE,
        FAILED,
    }
}
