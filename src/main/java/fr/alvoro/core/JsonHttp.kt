/*
 * Sends one JSON request with OkHttp and returns the parsed answer: a JSONObject, a JSONArray, or
 * null for an empty body. A network failure becomes ApiException(0), an HTTP error status becomes
 * ApiException(status) carrying the server's "message" text when it sent one. The call blocks an IO
 * thread and is interrupted when the coroutine is cancelled.
 */
package fr.alvoro.core

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class JsonHttp(
    private val baseUrl: String,
    private val bearer: String?,
    private val timeoutSeconds: Long = 15L,
) {
    suspend fun request(method: String, path: String, body: JSONObject? = null): Any? =
        runInterruptible(Dispatchers.IO) {
            val payload = body?.toString()?.toRequestBody(JSON)
                ?: if (method == "GET") null else ByteArray(0).toRequestBody(JSON)
            try {
                val request = Request.Builder()
                    .url(baseUrl.trimEnd('/') + path)
                    .method(method, payload)
                    .apply { bearer?.let { header("Authorization", "Bearer $it") } }
                    .build()
                client.newBuilder().callTimeout(timeoutSeconds, TimeUnit.SECONDS).build()
                    .newCall(request).execute().use { response ->
                        val text = response.body?.string().orEmpty()
                        if (!response.isSuccessful) {
                            val reason = runCatching { JSONObject(text).getString("message") }.getOrNull()
                            throw ApiException(response.code, reason ?: "Erreur ${response.code}")
                        }
                        if (text.isBlank()) null else JSONTokener(text).nextValue()
                    }
            } catch (e: IOException) {
                throw ApiException(0, "Serveur injoignable")
            } catch (e: IllegalArgumentException) {
                // An address that does not parse cannot be reached either.
                throw ApiException(0, "Serveur injoignable")
            }
        }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
        /** One connection pool for every client; each request only changes its timeout. */
        val client = OkHttpClient()
    }
}

/** The answer as an object, or an empty one. */
internal fun Any?.obj(): JSONObject = this as? JSONObject ?: JSONObject()

/** The answer as an array, or an empty one. */
internal fun Any?.array(): JSONArray = this as? JSONArray ?: JSONArray()

/** Each object of an array, mapped. */
internal fun <T> JSONArray.map(each: (JSONObject) -> T): List<T> =
    List(length()) { each(getJSONObject(it)) }

/** A string field that may be absent or null. */
internal fun JSONObject.text(name: String): String? = if (isNull(name)) null else optString(name)
