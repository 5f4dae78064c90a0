/*
 * Compose effect result that unregisters a lifecycle observer from its owner.
 */
package fr.alvoro.tablet

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class PermissionsObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Called when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
