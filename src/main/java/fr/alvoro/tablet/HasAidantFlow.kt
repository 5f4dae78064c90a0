/*
 * Maps a call-state flow to a flow of hasAidant Booleans.
 */
package fr.alvoro.tablet

import fr.alvoro.core.CallState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class HasAidantFlow(
    private val source: Flow<CallState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect starts a new collection of source, so nothing is cached or shared between
        // collectors.
        source.collect(HasAidantCollector(collector))
    }
}
