/*
 * Keeps the tablet's received plan and its media files on disk under the app's files directory,
 * with media checked by size and SHA-256 before use. The plan is written as a single JSON file
 * that holds the etag, time zone, flattened settings and raw body, and loadPlan rebuilds it from
 * that file. ensure walks the plan's media, downloads any file that fails isValid, checks it again
 * and reports the ids it could not get. cleanUp then deletes files whose names are not media ids
 * of the given plan. The verified set is shared across calls, so each matching hash is computed
 * only once per instance.
 */
package fr.alvoro.tablet

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * Cache disque de la tablette : le plan reçu et ses médias,
 * vérifiés par SHA-256 — un média corrompu est re-téléchargé.
 */
class MediaCache(context: Context) {

    /**
     * Both directories are created at construction so later writes and downloads find their parent
     * directory.
     */
    private val root = File(context.applicationContext.filesDir, "haa").apply { mkdirs() }
    private val mediaDir = File(root, "media").apply { mkdirs() }
    private val planFile = File(root, "plan.json")

    /** Hashes déjà vérifiés par cette instance (évite de re-hasher). */
    private val verified = mutableSetOf<String>()

    fun file(mediaId: String): File = File(mediaDir, mediaId)

    /**
     * Each call replaces the whole file, so only the latest plan is ever kept.
     */
    fun savePlan(etag: String, timeZone: String, settings: PlanSettings, body: JSONObject) {
        planFile.writeText(
            JSONObject()
                .put("etag", etag)
                .put("timeZone", timeZone)
                .put("catchUpMinutes", settings.catchUpMinutes)
                .put("answerWindowMinutes", settings.answerWindowMinutes)
                .put("interventionTimeoutMinutes", settings.interventionTimeoutMinutes)
                .put("interventionAbsentTimeoutMinutes", settings.interventionAbsentTimeoutMinutes)
                .put("questionPrompt", settings.questionPrompt)
                .put("body", body)
                .toString()
        )
    }

    data class Saved(
        val etag: String,
        val timeZone: String,
        val settings: PlanSettings,
        val body: JSONObject
    )

    /**
     * A missing file, malformed JSON, or an absent etag, timeZone or body all give null instead of
     * throwing; absent settings keys fall back to the defaults below.
     */
    fun loadPlan(): Saved? = runCatching {
        val json = JSONObject(planFile.readText())
        Saved(
            etag = json.getString("etag"),
            timeZone = json.getString("timeZone"),
            settings = PlanSettings(
                catchUpMinutes = json.optInt("catchUpMinutes", 10),
                answerWindowMinutes = json.optInt("answerWindowMinutes", 10),
                interventionTimeoutMinutes =
                    json.optInt("interventionTimeoutMinutes", DEFAULT_INTERVENTION_TIMEOUT_MINUTES),
                interventionAbsentTimeoutMinutes =
                    json.optInt("interventionAbsentTimeoutMinutes", DEFAULT_INTERVENTION_ABSENT_TIMEOUT_MINUTES),
                questionPrompt = json.optString("questionPrompt", DEFAULT_QUESTION_PROMPT)
            ),
            body = json.getJSONObject("body")
        )
    }.getOrNull()

    /** Média présent et d'intégrité validée ? */
    fun isValid(media: PlanMedia): Boolean {
        val file = file(media.id)
        // The length check runs first and is cheap, so a truncated file returns false without
        // being hashed.
        if (!file.exists() || file.length() != media.size) return false
        // Once a hash has matched it is trusted without rehashing, though existence and size are
        // still checked on every call.
        if (media.sha256 in verified) return true
        val ok = sha256(file) == media.sha256
        if (ok) verified += media.sha256
        return ok
    }

    /**
     * S'assure que tous les médias du plan sont présents et intègres.
     * Retourne les ids qui n'ont pas pu être obtenus.
     */
    suspend fun ensure(plan: Plan, box: BoxClient): List<String> {
        val missing = mutableListOf<String>()
        for (media in plan.media) {
            if (isValid(media)) continue
            val file = file(media.id)
            // A full-length (or longer) file that fails the check cannot be resumed: it starts over.
            if (file.length() >= media.size) file.delete()
            try {
                box.download(media.url, file)
                // The file is checked again after download, and one that fails is deleted so it
                // never stays in the cache.
                if (!isValid(media)) {
                    file.delete()
                    missing += media.id
                }
            } catch (_: Exception) {
                missing += media.id
            }
        }
        return missing
    }

    /** Supprime les médias qui n'appartiennent plus au plan. */
    fun cleanUp(plan: Plan) {
        val keep = plan.media.map { it.id }.toSet()
        // listFiles returns null if the directory cannot be listed, and then nothing is deleted.
        mediaDir.listFiles()?.filter { it.name !in keep }?.forEach { it.delete() }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters, and the comparison in
        // isValid is an exact string match.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
