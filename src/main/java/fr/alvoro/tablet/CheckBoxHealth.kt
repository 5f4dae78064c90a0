/*
 * Checks whether the box answers a health probe and writes a French status line into result.
 */
package fr.alvoro.tablet

import androidx.compose.runtime.MutableState

internal suspend fun checkBoxHealth(config: TabletConfig, result: MutableState<String?>) {
    // Uses lastBoxUrl first and falls back to boxUrl only when lastBoxUrl is blank.
    val base = config.lastBoxUrl.ifBlank { config.boxUrl }
    if (base.isBlank()) {
        result.value = "Boîtier : adresse inconnue"
        return
    }
    val ok = BoxClient(base).health()
    result.value = "Boîtier : " + if (ok) "✅ répond" else "❌ ne répond pas"
}
