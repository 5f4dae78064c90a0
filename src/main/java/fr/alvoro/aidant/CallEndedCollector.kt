/*
 * Consumes a flow of ended call ids and, when one matches the incoming call on screen, returns to
 * Home and names the caller in a notice.
 */
package fr.alvoro.aidant

import kotlinx.coroutines.flow.FlowCollector

/** Revient à l'accueil quand l'appel entrant affiché a été raccroché. */
private class CallEndedCollector(private val viewModel: AidantViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val current = viewModel._ui.value
        // Other ids, or any emission while no incoming call is shown, leave the UI unchanged.
        if (current is Ui.Incoming && current.callId == value) {
            viewModel._ui.value = Ui.Home
            viewModel._notice.value = "${current.from} a raccroché"
        }
    }
}
