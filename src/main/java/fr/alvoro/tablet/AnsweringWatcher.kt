/*
 * Switches session media whenever the has-aidant flag flips, suspending in run until the state
 * flow ends or is cancelled.
 */
package fr.alvoro.tablet

import fr.alvoro.core.CallSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged

// Applies a new media selection whenever the has-aidant flag changes.
internal class AnsweringWatcher(
  private val session: CallSession,
) {
  // Collects distinct hasAidant changes and forwards them to the session.
  suspend fun run(scope: CoroutineScope) {
    // Repeats are dropped, so the states true, true, false call setMedia only twice.
    HasAidantFlow(session.state)
      .distinctUntilChanged()
      .collect(AnsweringCollector(scope, session))
  }
}
