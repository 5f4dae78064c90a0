/*
 * Tries each login source in turn and returns the first definitive answer: a session, an offline
 * account or a refusal with a message. Each successful online login refreshes the offline cache.
 * The cache is consulted only when both network sources report that they are unreachable.
 */
package fr.alvoro.core

import org.json.JSONObject

/**
 * Applies the fallback order:
 * the HAA backend first, then the box, then — only if
 * both are unreachable — the locally-cached login.
 */
class LoginFlow(
    private val serverUrl: String,
    private val boxUrl: String?,
    private val cache: OfflineLogins,
    private val offlineDays: Int,
) {
    suspend fun login(login: String, password: String): LoginOutcome {
        val id = login.trim()
        // A login that is blank after trimming, or an empty password, is refused before any
        // network call. The password itself is never trimmed.
        if (id.isEmpty() || password.isEmpty()) {
            return LoginOutcome.Refused("Identifiant et mot de passe requis")
        }

        // 1. The HAA server, online.
        val serverFailure = try {
            val session = ApiClient(serverUrl, null).login(id, password)
            remember(id, password, session)
            // Returning from inside the try skips every fallback. Only ApiException is caught, so
            // any other exception propagates to the caller.
            return LoginOutcome.Connected(session)
        } catch (e: ApiException) {
            e
        }
        // A refusal from the server is a definitive answer: the device does not try to
        // "fix" it with the cache or the box.
        if (!serverFailure.unreachable) {
            return LoginOutcome.Refused(serverFailure.message ?: "")
        }

        // 2. The box.
        if (!boxUrl.isNullOrBlank()) {
            try {
                val json = JsonHttp(boxUrl, null, 5L)
                    .request(
                        "POST", "/auth/login",
                        JSONObject().put("login", id).put("password", password),
                    ) as JSONObject
                val session = UserSession.fromLogin(json, "box")
                remember(id, password, session)
                return LoginOutcome.Connected(session)
            } catch (e: ApiException) {
                // An unreachable box falls through to the cache, and any other box error is a
                // final refusal.
                if (!e.unreachable) return LoginOutcome.Refused(e.message ?: "")
            }
        }

        // 3. The locally-cached login.
        return when (val verdict = cache.inspect(id, password, offlineDays)) {
            is CacheCheck.Allowed -> LoginOutcome.Offline(verdict.account)
            else -> {
                // Allowed cannot reach this branch, and its empty reason exists only to make the
                // when exhaustive.
                val reason = when (verdict) {
                    CacheCheck.Unknown ->
                        "Aucune connexion de « $id » n'est enregistrée sur cette tablette : " +
                            "connecte-toi une première fois quand le serveur ou le boîtier répond."
                    CacheCheck.Expired ->
                        "La connexion de « $id » enregistrée sur cette tablette a expiré " +
                            "(plus de $offlineDays jours)."
                    CacheCheck.WrongPassword ->
                        "Le mot de passe ne correspond pas à celui enregistré sur cette tablette."
                    is CacheCheck.Allowed -> ""
                }
                // The message joins three sentences: the server's status, whether a box address
                // was known, and why the cache refused.
                LoginOutcome.Refused(
                    "${if (serverFailure.unreachable) "Serveur injoignable" else (serverFailure.message ?: "")}. " +
                        "${if (boxUrl.isNullOrBlank()) "Aucune adresse de boîtier connue." else "Le boîtier ne répond pas non plus."} " +
                        reason,
                )
            }
        }
    }

    /**
     * Called only after a server or box accepts the login, so the cache stores credentials that
     * were confirmed online.
     */
    private fun remember(login: String, password: String, session: UserSession) {
        cache.put(login, password, session.account)
        // Expired cached logins are removed.
        cache.purge(offlineDays)
    }
}
