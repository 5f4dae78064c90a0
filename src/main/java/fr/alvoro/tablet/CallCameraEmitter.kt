/*
 * Feeds a collector the camera flag from the current call's state, or a single false when there is
 * no call.
 */
package fr.alvoro.tablet

import fr.alvoro.core.CallSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

// Forwards the call camera flow, or a single false camera state when no call is active.
internal class CallCameraEmitter {
  // Emits the live camera flow of the active session, or false when there is none.
  suspend fun emit(
    collector: FlowCollector<Boolean>,
    call: CallSession?,
  ) {
    val state = call?.state
    // The state check also covers a null call, since call?.state is null then.
    val flow: Flow<Boolean> =
      if (call != null && state != null) {
        state.map { it.camera }
      } else {
        flowOf(false)
      }
    // This suspends until the chosen flow completes, which for no call is right after one false.
    collector.emitAll(flow)
  }
}
