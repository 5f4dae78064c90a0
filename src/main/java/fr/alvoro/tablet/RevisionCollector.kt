/*
 * Starts a plan sync each time the link announces a revision newer than the plan the model holds.
 */
package fr.alvoro.tablet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class RevisionCollector(
    private val model: TabletViewModel,
    private val scope: CoroutineScope,
    private val client: BoxClient,
    private val info: BoxInfo,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // The comparison is strict: if the plan is at revision 5, an announced 5 is ignored and 6
        // triggers a sync.
        val isNewer = value > model._plan.value.revision
        // Sync errors are caught so that one failure does not end the revision collection.
        if (isNewer) runCatching { model.syncOnce(client, info) }
    }
}
