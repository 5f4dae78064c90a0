/*
 * The device's own settings in one private SharedPreferences file: the server address (the build's
 * default until one is stored), the last login typed, the role chosen for this device, the box
 * address and the caregiver's session. Each property reads and writes the file directly.
 */
package fr.alvoro.core

import android.content.Context
import org.json.JSONObject

/** Rôle de l'appareil, choisi au premier lancement. */
enum class AppRole { TABLET, AIDANT }

/** Adresse du serveur fournie par la version installée. */
object ServerDefaults {
    var serverUrl: String = ""
        private set

    fun configure(url: String) {
        serverUrl = url
    }
}

class AppPrefs(context: Context) {
    private val prefs =
        context.applicationContext.getSharedPreferences("haa-prefs", Context.MODE_PRIVATE)

    var serverUrl: String
        get() = prefs.getString("serverUrl", null) ?: ServerDefaults.serverUrl
        set(value) = prefs.edit().putString("serverUrl", value).apply()

    var lastLogin: String
        get() = prefs.getString("lastLogin", null).orEmpty()
        set(value) = prefs.edit().putString("lastLogin", value).apply()

    /** Retient le serveur et l'identifiant d'une connexion réussie. */
    fun noteLogin(serverUrl: String, login: String) {
        this.serverUrl = serverUrl
        lastLogin = login
    }

    var role: AppRole?
        get() = prefs.getString("role", null)?.let { runCatching { AppRole.valueOf(it) }.getOrNull() }
        set(value) = prefs.edit().putString("role", value?.name).apply()

    var boxUrl: String
        get() = prefs.getString("boxUrl", null).orEmpty()
        set(value) = prefs.edit().putString("boxUrl", value).apply()

    /** Session de l'aidant connecté, null une fois déconnecté. */
    var session: UserSession?
        get() = prefs.getString("session", null)?.let { text ->
            runCatching { JSONObject(text).let { UserSession.fromLogin(it, it.getString("source")) } }.getOrNull()
        }
        set(value) = prefs.edit().putString("session", value?.toJson()?.toString()).apply()

    val sessions: SessionManager get() = SessionManager(this)
}
