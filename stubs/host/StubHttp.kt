/*
 * STAND-IN plumbing shared by the HAA server and box stand-ins (which can't be had here): a tiny
 * router over the JDK's HttpServer that reads JSON requests and writes JSON answers, errors as
 * {"message": "<French message>"} like the real servers.
 */
package stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/** An answer other than 2xx, with the message the app shows. */
class Fail(val status: Int, message: String) : Exception(message)

/** An answer with its own [status] and [headers] (304, 206…); [body] as a handler returns it. */
class Reply(val status: Int, val body: Any?, val headers: Map<String, String> = emptyMap())

/** One request as a handler sees it. */
class Call(
    val method: String,
    val path: String,
    /** The `{name}` segments of the route. */
    val params: Map<String, String>,
    val query: Map<String, String>,
    val body: JSONObject,
    /** The token of `Authorization: Bearer …`, if any. */
    val bearer: String?,
    private val headers: Headers,
) {
    fun param(name: String): String = params.getValue(name)

    /** A request header, null when absent. */
    fun header(name: String): String? = headers.getFirst(name)

    /** A string field of the body, null when absent, null or blank. */
    fun text(name: String): String? =
        if (body.isNull(name)) null else body.optString(name).takeIf { it.isNotBlank() }
}

/**
 * Routes "METHOD /path/{param}" to handlers; each runs while holding [lock], so handlers may use
 * plain collections. A handler returns a JSONObject, a JSONArray, a ByteArray (sent as is),
 * null (sent as `{}`) or a [Reply] of one of these, or throws [Fail].
 */
class Router(private val lock: Any) : HttpHandler {
    private class Route(val method: String, val regex: Regex, val names: List<String>, val handler: (Call) -> Any?)

    private val routes = mutableListOf<Route>()

    fun get(pattern: String, handler: (Call) -> Any?) = add("GET", pattern, handler)

    fun post(pattern: String, handler: (Call) -> Any?) = add("POST", pattern, handler)

    fun put(pattern: String, handler: (Call) -> Any?) = add("PUT", pattern, handler)

    fun delete(pattern: String, handler: (Call) -> Any?) = add("DELETE", pattern, handler)

    private fun add(method: String, pattern: String, handler: (Call) -> Any?) {
        val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
        val regex = Regex(pattern.replace(Regex("\\{\\w+}"), "([^/]+)"))
        routes += Route(method, regex, names, handler)
    }

    override fun handle(exchange: HttpExchange) {
        exchange.use {
            val (status, result) = try {
                200 to synchronized(lock) { dispatch(exchange) }
            } catch (e: Fail) {
                e.status to JSONObject().put("message", e.message)
            } catch (e: JSONException) {
                400 to JSONObject().put("message", "Requête invalide.")
            } catch (e: Exception) {
                e.printStackTrace()
                500 to JSONObject().put("message", "Erreur interne du serveur.")
            }
            val reply = result as? Reply ?: Reply(status, result)
            val answer = reply.body
            val bytes = when (answer) {
                is ByteArray -> answer
                null -> "{}".toByteArray()
                else -> answer.toString().toByteArray()
            }
            val type = if (answer is ByteArray) "application/octet-stream" else "application/json; charset=utf-8"
            exchange.responseHeaders.set("Content-Type", type)
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
            if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
        }
    }

    private fun dispatch(exchange: HttpExchange): Any? {
        val path = exchange.requestURI.rawPath
        val method = exchange.requestMethod
        val matches = routes.mapNotNull { route -> route.regex.matchEntire(path)?.let { route to it } }
        if (matches.isEmpty()) throw Fail(404, "Introuvable.")
        val (route, match) = matches.firstOrNull { it.first.method == method }
            ?: throw Fail(405, "Méthode non permise.")
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JSONObject() else JSONTokener(text).nextValue() as? JSONObject
            ?: throw Fail(400, "Requête invalide.")
        val call = Call(
            method = method,
            path = path,
            params = route.names.zip(match.groupValues.drop(1).map(::decode)).toMap(),
            query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .associate { it.substringBefore('=').let(::decode) to decode(it.substringAfter('=', "")) },
            body = body,
            bearer = exchange.requestHeaders.getFirst("Authorization")
                ?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim(),
            headers = exchange.requestHeaders,
        )
        return route.handler(call)
    }

    private fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")
}

/** A JSON array of [items], each made by [each]. */
fun <T> jsonArray(items: Iterable<T>, each: (T) -> Any): JSONArray = JSONArray().apply { items.forEach { put(each(it)) } }
