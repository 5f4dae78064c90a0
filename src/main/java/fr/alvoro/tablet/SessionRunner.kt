/*
 * Keeps the answering watcher running beside the session until its state reports DISCONNECTED,
 * then stops it.
 */
package fr.alvoro.tablet

import fr.alvoro.core.CallSession
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// Drives a call session for the tablet while it is live.
internal class SessionRunner(
  private val session: CallSession,
) {
  // Manages the session and reacts to its changes until disconnect.
  suspend fun run() =
    coroutineScope {
      val answering = launch { AnsweringWatcher(session).run(this) }
      session.state.first { DisconnectedCheck()(it) }
      // Without this cancel, coroutineScope could keep waiting on the watcher after the
      // disconnect.
      answering.cancel()
    }
}
