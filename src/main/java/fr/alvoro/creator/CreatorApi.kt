/*
 * The creator's client of the box (not of the server): base is the box's address, token a
 * caregiver's token (a server session, or one from the box's own /auth/login). Paths of the box:
 *   GET  /sync          the plan exactly as the tablets get it (ETag, 304 on If-None-Match);
 *   POST /plan/changes  one change to the plan, answered {revision}; the box then serves the new
 *                       plan under a new revision and ETag, and announces it to the tablets:
 *                         {op:"put", type:"task"|"event", item:{…}}  adds the item, or replaces
 *                                                                   the one with the same id;
 *                         {op:"delete", type:"task"|"event", id}     removes it (gone already: ok;
 *                                                                   the creator adds the item's
 *                                                                   "title" for its own display);
 *                       items are those of the plan (tasks and events as tablet/Plan.kt reads
 *                       them), their ids made by the creator, so a change sent twice does no harm;
 *   GET  /tablets       [{id, label, present}], present = the box sees someone there now;
 *   GET  /escalations   [{id, tabletId, tabletLabel, taskTitle, at, outcome}], the box's history;
 *   GET  /media/{id}    a media file's bytes (the plan's media url), for the preview.
 * Every call throws core's ApiException; code 0 means the box did not answer.
 */
package fr.alvoro.creator

import fr.alvoro.core.JsonHttp
import fr.alvoro.core.array
import fr.alvoro.core.map
import fr.alvoro.core.obj
import org.json.JSONObject

/** Client HTTP du créateur vers la box. */
class CreatorApi(baseUrl: String, internal val token: String) {
    /** Adresse de la box, sans barre oblique finale. */
    internal val base = baseUrl.trim().trimEnd('/')

    private val http = JsonHttp(base, token)

    /** Les tablettes que la box surveille, et si elle voit quelqu'un devant chacune. */
    suspend fun tablets(): List<BoxTablet> =
        http.request("GET", "/tablets").array().map {
            BoxTablet(it.getString("id"), it.optString("label", it.getString("id")), it.optBoolean("present"))
        }

    /** L'historique des escalades de la box. */
    suspend fun escalations(): List<BoxEscalation> =
        http.request("GET", "/escalations").array().map {
            BoxEscalation(
                id = it.getString("id"),
                tabletId = it.optString("tabletId"),
                tabletLabel = it.optString("tabletLabel"),
                taskTitle = it.optString("taskTitle"),
                at = it.optLong("at"),
                outcome = it.optString("outcome"),
            )
        }

    /** Le plan tel que la tablette le reçoit par GET /sync. */
    suspend fun plan(): JSONObject = http.request("GET", "/sync").obj()

    /** Publie une modification du plan (voir l'en-tête du fichier). */
    suspend fun publish(change: JSONObject) {
        http.request("POST", "/plan/changes", change)
    }
}

/** Une tablette vue par la box ; [present] : quelqu'un est devant en ce moment. */
data class BoxTablet(val id: String, val label: String, val present: Boolean)

/** Une escalade de l'historique : [at] en ms, [outcome] dans les mots de la box. */
data class BoxEscalation(
    val id: String,
    val tabletId: String,
    val tabletLabel: String,
    val taskTitle: String,
    val at: Long,
    val outcome: String,
)
