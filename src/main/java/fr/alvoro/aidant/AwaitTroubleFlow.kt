/*
 * A cold Flow of CallHealth. Each collect subscribes to the source again and wraps the downstream
 * collector, so every call state yields one health value, in order.
 */
package fr.alvoro.aidant

import fr.alvoro.core.CallState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Le flux d'états d'appel transformé en flux de [CallHealth]. */
private class AwaitTroubleFlow(
    private val source: Flow<CallState>,
    private val viewModel: AidantViewModel,
    private val present: (CallState) -> Boolean,
) : Flow<CallHealth> {
    override suspend fun collect(collector: FlowCollector<CallHealth>) {
        source.collect(AwaitTroubleCollector(collector, viewModel, present))
    }
}
