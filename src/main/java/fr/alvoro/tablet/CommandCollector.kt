/*
 * Passes every box command from the stream to the model's onCommand, along with the client and box
 * info.
 */
package fr.alvoro.tablet

import kotlinx.coroutines.flow.FlowCollector

internal class CommandCollector(
    private val model: TabletViewModel,
    private val client: BoxClient,
    private val info: BoxInfo,
) : FlowCollector<BoxCommand> {
    override suspend fun emit(value: BoxCommand) {
        // Unlike RevisionCollector, nothing is caught here, so a throw from onCommand ends the
        // collection.
        model.onCommand(value, client, info)
    }
}
