/*
 * Wraps the box's HTTP API for the tablet. Each suspend method moves to the IO dispatcher, builds
 * an OkHttp request on base with the optional bearer token, and runs it through call, which turns
 * network failures into a BoxException with code 0. Most endpoints go through json, which parses
 * the reply even on error so the server's message reaches the caller. seen and stopIntervention
 * call call directly and ignore the reply, so only network errors raise there. sync and download
 * also call it directly because they read headers, status 304/206 or a byte stream.
 */
package fr.alvoro.tablet

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Client HTTP de la tablette vers le boîtier.
 */
class BoxClient(baseUrl: String, private val token: String? = null) {

    /** URL de base sans barre oblique finale. */
    val base = baseUrl.trim().trimEnd('/')

    /**
     * The read timeout limits the wait between reads, not the whole transfer, so a long download
     * is not cut off after 20 seconds.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * The header is added only when the token has non-blank text, otherwise requests go out
     * without authorization.
     */
    private fun Request.Builder.auth(): Request.Builder {
        if (!token.isNullOrBlank()) header("Authorization", "Bearer $token")
        return this
    }

    /** Exécute la requête ; toute erreur d'entrée/sortie devient une [BoxException] de code 0. */
    private fun <T> call(request: Request, block: (Response) -> T): T =
        try {
            // use closes the response when block returns, so block must read everything it needs
            // from the body before returning.
            http.newCall(request).execute().use { block(it) }
        } catch (e: IOException) {
            // The original exception is dropped, and callers only see code 0 and a fixed message.
            throw BoxException(0, "Boîtier injoignable")
        }

    private suspend fun json(method: String, path: String, body: JSONObject? = null,
                             headers: Map<String, String> = emptyMap()): JSONObject =
        withContext(Dispatchers.IO) {
            call(
                Request.Builder().url(base + path).auth().apply {
                    headers.forEach { (k, v) -> header(k, v) }
                    when (method) {
                        "GET" -> get()
                        "DELETE" -> delete()
                        else -> method(method, (body ?: JSONObject()).toString().toRequestBody(jsonType))
                    }
                }.build()
            ) { r ->
                val parsed = runCatching { JSONObject(r.body?.string() ?: "") }.getOrDefault(JSONObject())
                if (!r.isSuccessful) {
                    throw BoxException(r.code, parsed.optString("message", "Erreur ${r.code}"))
                }
                parsed
            }
        }

    /** Informations du boîtier. */
    suspend fun info(): BoxInfo {
        val j = json("GET", "/info")
        // Any server whose service field is not exactly "haa-box" is rejected with code 0.
        if (j.optString("service") != "haa-box") {
            throw BoxException(0, "Ce n'est pas un boîtier")
        }
        // The isNull checks are needed because optString turns a JSON null into the text "null",
        // which must not become a URL.
        return BoxInfo(
            mqttUrl = j.optString("mqttUrl").takeIf { it.isNotEmpty() && !j.isNull("mqttUrl") },
            topicPrefix = j.optString("topicPrefix", "haa"),
            timeZone = j.optString("timeZone", "Europe/Paris"),
            serverUrl = j.optString("serverUrl").takeIf { it.isNotEmpty() && !j.isNull("serverUrl") },
            mqttAuth = j.optBoolean("mqttAuth", false)
        )
    }

    /** Identifiants MQTT propres à cette tablette (/tablets/<id>/mqtt). */
    suspend fun mqttCredentials(tabletId: String): MqttCredentials {
        val j = json("POST", "/tablets/$tabletId/mqtt", JSONObject())
        // A missing username or password raises a JSONException from getString, not a
        // BoxException.
        return MqttCredentials(j.getString("username"), j.getString("password"))
    }

    /** Enregistre la tablette auprès du boîtier. */
    suspend fun register(tabletId: String, label: String) {
        json("POST", "/tablets", JSONObject().put("id", tabletId).put("label", label))
    }

    /** Rapport d'état de la caméra ; renvoie si la caméra reste activée. */
    suspend fun cameraReport(tabletId: String, report: CameraReport): Boolean {
        val body = JSONObject().put("state", report.state)
        report.reason?.let { body.put("reason", it) }
        // When the reply lacks "enabled", the camera is treated as still enabled.
        return json("POST", "/tablets/$tabletId/camera", body).optBoolean("enabled", true)
    }

    /** Signale la tablette au boîtier (/tablets/<id>/seen). */
    suspend fun seen(tabletId: String) {
        withContext(Dispatchers.IO) {
            call(
                Request.Builder().url(base + "/tablets/$tabletId/seen")
                    .auth().post("{}".toRequestBody(jsonType)).build()
            ) { }
        }
    }

    /** Vérifie que l'adresse répond. */
    suspend fun health(): Boolean = try {
        // Any failure, including a network error or a non-2xx reply, yields false instead of
        // throwing.
        json("GET", "/health").optBoolean("ok")
    } catch (e: Throwable) {
        false
    }

    /** Réglages utiles à l'appli. */
    suspend fun settings(): PlanSettings {
        // Each missing key falls back independently to its default.
        val s = json("GET", "/settings")
        return PlanSettings(
            catchUpMinutes = s.optInt("catchUpMinutes", 10),
            answerWindowMinutes = s.optInt("defaultAnswerWindowMinutes", 10),
            interventionTimeoutMinutes =
                s.optInt("interventionTimeoutMinutes", DEFAULT_INTERVENTION_TIMEOUT_MINUTES),
            interventionAbsentTimeoutMinutes =
                s.optInt("interventionAbsentTimeoutMinutes", DEFAULT_INTERVENTION_ABSENT_TIMEOUT_MINUTES),
            questionPrompt = s.optString("questionPrompt", DEFAULT_QUESTION_PROMPT)
        )
    }

    /**
     * Synchronisation incrémentale (ETag + If-None-Match) ; le serveur
     * répond 304 quand rien n'a changé.
     */
    suspend fun sync(etag: String?): SyncResult = withContext(Dispatchers.IO) {
        call(
            Request.Builder().url(base + "/sync").auth().get()
                .apply { if (etag != null) header("If-None-Match", etag) }
                .build()
        ) { r ->
            when {
                // 304 is tested first because it is not a 2xx code and would otherwise hit the
                // error branch. A successful body that is not JSON raises a JSONException, and a
                // missing etag header yields "".
                r.code == 304 -> SyncResult.NotModified
                !r.isSuccessful ->
                    throw BoxException(r.code, "Synchronisation refusée (${r.code})")
                else -> SyncResult.Changed(r.header("etag") ?: "",
                    JSONObject(r.body?.string() ?: ""))
            }
        }
    }

    /**
     * Télécharge un média. Un fichier déjà présent et non vide est demandé
     * en "Range" ; il n'est complété que si le serveur répond 206, sinon il
     * est réécrit.
     */
    suspend fun download(path: String, target: File): Long = withContext(Dispatchers.IO) {
        // The current file length is the resume offset.
        val already = if (target.exists()) target.length() else 0L
        call(
            Request.Builder().url(base + path).auth().get().apply {
                // For example, 1000 bytes on disk sends "bytes=1000-".
                if (already > 0L) header("Range", "bytes=$already-")
            }.build()
        ) { r ->
            val resumed = r.code == 206
            if (!r.isSuccessful) {
                throw BoxException(r.code, "Téléchargement refusé (${r.code})")
            }
            val body = r.body ?: throw BoxException(0, "Réponse vide")
            // The file is opened in append mode only on 206. A 200 reply truncates it and writes
            // the full body. The returned Long is the number of bytes copied by this call. For
            // example, 1000 bytes existing plus a 206 with 500 bytes gives a 1500-byte file and
            // returns 500.
            FileOutputStream(target, resumed).use { output ->
                body.byteStream().use { input -> input.copyTo(output) }
            }
        }
    }

    /** Réponse à une question par bouton. */
    suspend fun answer(runId: String, value: String) {
        json("POST", "/runs/$runId/answer", JSONObject().put("value", value).put("source", "button"))
    }

    /** Démarre une intervention pour cette tablette. */
    suspend fun startIntervention(tabletId: String) {
        json("PUT", "/intervention", JSONObject().put("tabletId", tabletId))
    }

    /** Signale une activité pendant l'intervention ; false si elle est terminée (410). */
    suspend fun interventionActivity(tabletId: String): Boolean =
        try {
            json("POST", "/intervention/activity", JSONObject().put("tabletId", tabletId))
            true
        } catch (error: BoxException) {
            // Only 410 is read as a finished intervention, and every other failure is rethrown.
            if (error.code == 410) false else throw error
        }

    /** Termine l'intervention de cette tablette. */
    suspend fun stopIntervention(tabletId: String) {
        withContext(Dispatchers.IO) {
            // The tabletId goes in the query string as given. The reply status is not checked.
            call(
                Request.Builder().url(base + "/intervention?tabletId=$tabletId")
                    .delete().auth().build()
            ) { }
        }
    }

    /**
     * This property is declared after the methods, but it is initialized at construction, before
     * any method can run.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()
}
