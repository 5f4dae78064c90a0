/*
 * A sync either reports no change or carries a new JSON body with its etag.
 */
package fr.alvoro.tablet

import org.json.JSONObject

// Résultat d'une synchronisation : inchangé, ou nouveau contenu avec son etag.
sealed interface SyncResult {
    data object NotModified : SyncResult
    data class Changed(val etag: String, val body: JSONObject) : SyncResult
}
