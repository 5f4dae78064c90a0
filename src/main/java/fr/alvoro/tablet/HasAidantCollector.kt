/*
 * Adapts a Boolean collector so it accepts call states and passes on only each state's hasAidant
 * flag.
 */
package fr.alvoro.tablet

import fr.alvoro.core.CallState

import kotlinx.coroutines.flow.FlowCollector

internal class HasAidantCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<CallState> {
    override suspend fun emit(value: CallState) {
        collector.emit(value.hasAidant)
    }
}
