/*
 * Runs an API action, reloads the box, and reports the outcome to done.
 */
package fr.alvoro.aidant

import fr.alvoro.core.ApiClient
import fr.alvoro.core.ApiException

/** Corps de la coroutine lancée par confirmBoxAction(). */
suspend fun AidantViewModel.confirmBoxActionRunner(action: suspend (ApiClient) -> Unit, done: (String?) -> Unit) {
    try {
        action(prefs.sessions.api())
        loadBox()
        done(null)
    } catch (e: ApiException) {
        // Only ApiException is caught, and an unreachable server gets a fixed message.
        done(if (e.unreachable) "Le serveur est injoignable pour le moment." else e.message)
    }
}
