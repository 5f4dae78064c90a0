/*
 * Adapts a Boolean collector so it can take call states, passing on only each state's hasAidant
 * field.
 */
package fr.alvoro.tablet

import fr.alvoro.core.CallState
import kotlinx.coroutines.flow.FlowCollector

// Maps each call state into its has-aidant flag.
internal class HasAidantCollector(
  private val collector: FlowCollector<Boolean>,
) : FlowCollector<CallState> {
  // Emits the hasAidant flag of the incoming state.
  override suspend fun emit(value: CallState) {
    collector.emit(value.hasAidant)
  }
}
