/*
 * Gives the clients that act as the signed-in caregiver, from the session stored in AppPrefs, and
 * ends that session. signOut signs out locally first, then makes best-effort server calls using the session captured
 * beforehand.
 */
package fr.alvoro.core

class SessionManager(private val prefs: AppPrefs) {

    /** La session enregistrée, ou null quand personne n'est connecté. */
    suspend fun ensure(): UserSession? = prefs.session

    /** Un client du serveur au nom de l'aidant connecté ; échoue en 401 sans session. */
    suspend fun api(timeoutMs: Long = 15_000L): ApiClient {
        val session = ensure() ?: throw ApiException(401, "Connexion expirée, reconnecte-toi.")
        return ApiClient(prefs.serverUrl, session.token, timeoutMs)
    }

    /** Déconnexion : efface la session persistée, puis, sans propager les erreurs, quitte la
     *  salle d'attente et se déconnecte côté serveur. */
    suspend fun signOut() {
        // Read before the stored session is cleared, so its token stays usable below.
        val current = ensure()
        // Cleared first, so the local sign-out never depends on the server calls.
        prefs.session = null
        if (current != null) {
            runCatching {
                ApiClient(prefs.serverUrl, current.token).waitingRoomLeave()
            }
            val refresh = current.refreshToken
            // Server logout needs a refresh token; without one, only the waiting room is left.
            if (refresh != null) {
                runCatching {
                    ApiClient(prefs.serverUrl, current.token).logout(refresh)
                }
            }
        }
    }
}
