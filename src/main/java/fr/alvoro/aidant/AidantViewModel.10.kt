/*
 * Keeps the current call session in a state flow so the screen always follows whichever session is
 * live. awaitTrouble turns each call state into a health value through healthOf and waits for the
 * first one that is not OK. recover then loops until a deadline. It returns as soon as the peer
 * says bye or is back, and it rebuilds a session whenever the room is disconnected. It always
 * returns the session in use together with the outcome, which may differ from the one passed in.
 */
package fr.alvoro.aidant

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import fr.alvoro.core.ApiClient
import fr.alvoro.core.CallSession
import fr.alvoro.core.CallState
import io.livekit.android.room.Room
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/** ViewModel de l'écran aidant : session d'appel partagée et sa reconnexion. */
class AidantViewModel(
    application: Application,
) : AndroidViewModel(application), AidantSession {
    /**
     * Holds the live session; recover swaps in a rebuilt one so observers move to the new room.
     */
    private val _session = MutableStateFlow(CallSession(application))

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
        val trouble =
            session.state
                .map { healthOf(it, present) }
                .distinctUntilChanged()
                .first { it != CallHealth.OK } == CallHealth.TROUBLE

        return trouble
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

        val graceMs = 20_000L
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
                        val fresh = CallSession(getApplication<Application>())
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
                        delay(2000)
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

    private enum class Recovery { BACK, BYE, FAILED }

    private companion object
}
