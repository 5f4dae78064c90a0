/*
 * Gates maintenance reloads on sign-in state: isSignedIn is read again on every emission, so
 * signing out stops reloads without ending the collection.
 */
package fr.alvoro.aidant

import kotlinx.coroutines.flow.FlowCollector

/** Recharge la maintenance à chaque émission, si l'utilisateur est connecté. */
private class SignedInCollector(private val viewModel: AidantViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        if (viewModel.isSignedIn) viewModel.loadMaintenance()
    }
}
