/*
 * Maps each CallState to a CallHealth through the view model's healthOf with the present
 * predicate, and forwards that value to the downstream collector.
 */
package fr.alvoro.aidant

import fr.alvoro.core.CallState

import kotlinx.coroutines.flow.FlowCollector

/** [awaitTrouble] vu comme un [FlowCollector]. */
private class AwaitTroubleCollector(
    private val collector: FlowCollector<CallHealth>,
    private val viewModel: AidantViewModel,
    private val present: (CallState) -> Boolean,
) : FlowCollector<CallState> {
    override suspend fun emit(value: CallState) {
        collector.emit(viewModel.healthOf(value, present))
    }
}
