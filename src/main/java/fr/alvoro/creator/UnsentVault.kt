/*
 * Keeps on the device the creator's changes that could not reach the box (box unreachable), one
 * list per household and per caregiver, in SharedPreferences, until they are published. Signing
 * out forgets a caregiver's lists, releasing the box forgets the household's.
 */
package fr.alvoro.creator

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Le coffre des modifications pas encore envoyées à la box. */
object UnsentVault {
    private const val FILE = "creator_unsent"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Une clé par maison et par aidant : "unsent|<maison>|<aidant>". */
    private fun key(householdId: String?, aidantId: String?) = "unsent|${householdId.orEmpty()}|${aidantId.orEmpty()}"

    /** Les modifications en attente de [aidantId] pour la box de [householdId]. */
    fun keeper(context: Context, householdId: String?, aidantId: String?): UnsentKeeper =
        UnsentKeeper(prefs(context), key(householdId, aidantId))

    /** Oublie tout ce que [aidantId] n'a pas envoyé (à la déconnexion). */
    fun clearAidant(context: Context, aidantId: String) = forget(context) { it.split('|').getOrNull(2) == aidantId }

    /** Oublie tout ce qui attendait la box de [householdId] (quand la box est libérée). */
    fun clearBox(context: Context, householdId: String) = forget(context) { it.split('|').getOrNull(1) == householdId }

    private fun forget(context: Context, matches: (String) -> Boolean) {
        val prefs = prefs(context)
        prefs.edit().apply { prefs.all.keys.filter(matches).forEach(::remove) }.apply()
    }
}

/**
 * Les modifications d'un aidant pour une box, dans l'ordre où elles ont été faites. Relues à
 * chaque appel, si bien que deux gardiens de la même clé voient la même liste.
 */
class UnsentKeeper internal constructor(
    private val prefs: SharedPreferences,
    private val key: String,
) {
    private fun load(): JSONArray = prefs.getString(key, null)?.let(::JSONArray) ?: JSONArray()

    private fun save(list: JSONArray) {
        prefs.edit().apply { if (list.length() == 0) remove(key) else putString(key, list.toString()) }.apply()
    }

    /** Garde [change] après les précédentes. */
    @Synchronized
    fun keep(change: JSONObject) = save(load().put(change))

    /** Les modifications en attente, la plus ancienne d'abord. */
    @Synchronized
    fun pending(): List<JSONObject> = load().let { list -> List(list.length()) { list.getJSONObject(it) } }

    /** Retire la première modification si c'est encore [change]. */
    @Synchronized
    private fun drop(change: JSONObject) {
        val list = load()
        if (list.length() > 0 && list.getJSONObject(0).toString() == change.toString()) {
            list.remove(0)
            save(list)
        }
    }

    /**
     * Publie les modifications en attente dans l'ordre ; chacune est oubliée dès que la box l'a
     * reçue. S'arrête au premier échec, en relançant son ApiException : celle-ci et les suivantes
     * restent en attente.
     */
    suspend fun flush(api: CreatorApi) {
        while (true) {
            val next = pending().firstOrNull() ?: return
            api.publish(next)
            drop(next)
        }
    }
}
