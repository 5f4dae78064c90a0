/*
 * Writes each connection flag into the view model's status and keeps the status's other fields.
 */
package fr.alvoro.tablet

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectedCollector(
    private val model: TabletViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model._status.value = model._status.value.copy(connected = value)
    }
}
