/*
 * A cold Boolean flow over a CallState flow, with a fresh subscription to the source on every
 * collect.
 */
package fr.alvoro.tablet

import fr.alvoro.core.CallState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Extracts the has-aidant flag from each call state.
internal class HasAidantFlow(
  private val flow: Flow<CallState>,
) : Flow<Boolean> {
  // Forwards the hasAidant flag of each emitted state.
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    // The wrapper maps each state before the caller's collector sees it.
    flow.collect(HasAidantCollector(collector))
  }
}
