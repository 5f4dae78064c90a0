/*
 * The signed-in account and its tokens, as the server (or the box) returns them at login. The same
 * JSON shape is what AppPrefs stores and what the offline cache keeps of the account.
 */
package fr.alvoro.core

import org.json.JSONArray
import org.json.JSONObject

/** Session ouverte : jeton d'accès, compte, origine ("server" ou "box") et jeton de renouvellement. */
data class UserSession(
    val token: String,
    val account: Account,
    val source: String,
    val refreshToken: String?,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("token", token)
        .put("account", account.toJson())
        .put("source", source)
        .put("refreshToken", refreshToken ?: JSONObject.NULL)

    companion object {
        /** Lit la réponse d'une connexion : `{token, refreshToken?, account}`. */
        fun fromLogin(json: JSONObject, source: String) = UserSession(
            token = json.getString("token"),
            account = Account.fromJson(json.getJSONObject("account")),
            source = source,
            refreshToken = json.text("refreshToken"),
        )
    }
}

/**
 * Un compte : rôle ("principal", "aidant", "installer" ou "admin"), maison éventuelle et droits
 * ("edit", "settings"…).
 */
data class Account(
    val id: String,
    val role: String,
    val displayName: String,
    val householdId: String?,
    val mustChangePassword: Boolean,
    val permissions: Set<String>,
) {
    fun has(permission: String): Boolean = permission in permissions

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("role", role)
        .put("displayName", displayName)
        .put("householdId", householdId ?: JSONObject.NULL)
        .put("mustChangePassword", mustChangePassword)
        .put("permissions", JSONArray(permissions.toList()))

    companion object {
        fun fromJson(json: JSONObject): Account {
            val rights = json.optJSONArray("permissions") ?: JSONArray()
            return Account(
                id = json.getString("id"),
                role = json.getString("role"),
                displayName = json.optString("displayName"),
                householdId = json.text("householdId"),
                mustChangePassword = json.optBoolean("mustChangePassword"),
                permissions = List(rights.length()) { rights.getString(it) }.toSet(),
            )
        }
    }
}
