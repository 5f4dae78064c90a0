/*
 * Sends the push token to the server and stores the outcome in pushOk; a null token or any thrown
 * failure yields false.
 */
package fr.alvoro.aidant

/** Enregistre le jeton auprès du serveur ; publie la réussite de l'enregistrement dans pushOk. */
public suspend fun AidantViewModel.registerPushToken(token: String?) {
    _pushOk.value = runCatching { prefs.sessions.api().registerDevice(token!!) }.isSuccess
}
