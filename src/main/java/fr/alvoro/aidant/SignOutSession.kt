/*
 * Signs out locally first, then makes best-effort server calls using the session captured
 * beforehand.
 */
package fr.alvoro.aidant

import fr.alvoro.core.ApiClient
import fr.alvoro.core.SessionManager

/** Déconnexion : efface la session persistée, puis, sans propager les erreurs, quitte la
 *  salle d'attente et se déconnecte côté serveur. */
public suspend fun signOutSession(sessions: SessionManager, model: AidantViewModel) {
    // Read before the stored session is cleared, so its token stays usable below.
    val current = sessions.ensure()
    // Cleared first, so the local sign-out never depends on the server calls.
    model.prefs.session = null
    if (current != null) {
        runCatching {
            ApiClient(model.prefs.serverUrl, current.token).waitingRoomLeave()
        }
        val refresh = current.refreshToken
        // Server logout needs a refresh token; without one, only the waiting room is left.
        if (refresh != null) {
            runCatching {
                ApiClient(model.prefs.serverUrl, current.token).logout(refresh)
            }
        }
    }
}
