package fr.alvoro.aidant

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.alvoro.core.WaitingRoomView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// This file shows one part of the AidantViewModel class: the waiting-room heartbeat loop
// and a single waiting-room refresh. The members used here but declared elsewhere are:
//   val prefs: AppPrefs
//   fun isSignedIn(): Boolean
//   private fun inCall(): Boolean
class AidantViewModel(application: Application) : AndroidViewModel(application), AidantSession {
    /**
     * Read only by the loop condition: once it is false and no call is active, the loop exits at
     * its next check, after the current delay.
     */
    private var foreground = false
    private var heartbeatJob: Job? = null

    // Dernier état connu de la salle d'attente (null quand le heartbeat s'arrête).
    private val _waitingRoom = MutableStateFlow<WaitingRoomView?>(null)
    val waitingRoom: StateFlow<WaitingRoomView?> = _waitingRoom.asStateFlow()

    // Heartbeat salle d'attente : tant que l'aidant est connecté et que l'app est au premier
    // plan (ou en appel), il annonce périodiquement qu'il est présent et relève les demandeurs
    // déjà entrés. La coroutine s'exécute sur le scope du ViewModel (annulée avec lui).
    private fun startHeartbeat() {
        // The isActive check stops a second loop from starting while one runs, but a finished or
        // cancelled job lets a new one launch.
        if (!isSignedIn() || heartbeatJob?.isActive == true) return
        heartbeatJob = viewModelScope.launch {
            // Intervalle en secondes ; le serveur peut l'ajuster via la réponse au ping.
            var interval = 20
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

    private companion object
}
