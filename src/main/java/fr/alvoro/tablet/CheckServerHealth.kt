/*
 * Calls the server's /health endpoint without a token and writes the outcome into result.
 */
package fr.alvoro.tablet

import androidx.compose.runtime.MutableState

import fr.alvoro.core.ApiException
import fr.alvoro.core.JsonHttp

internal suspend fun checkServerHealth(config: TabletConfig, result: MutableState<String?>) {
    val status = try {
        // The response body is ignored; the server counts as up whenever the call returns without
        // an ApiException.
        JsonHttp(config.serverUrl, null).request("GET", "/health")
        "✅ répond"
    } catch (e: ApiException) {
        "❌ ${e.message}"
    }
    result.value = "Serveur : $status"
}
