/*
 * Passes each has-aidant flag it receives to the session's media switch.
 */
package fr.alvoro.tablet

import fr.alvoro.core.CallSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// Forwards each hasAidant value to the call media switch.
internal class AnsweringCollector(
  private val scope: CoroutineScope,
  private val session: CallSession,
) : FlowCollector<Boolean> {
  // Sends the new media flag to the session and tolerates failures.
  override suspend fun emit(value: Boolean) {
    // Any failure from setMedia is discarded, so later flags are still applied.
    runCatching { session.setMedia(value) }
  }
}
