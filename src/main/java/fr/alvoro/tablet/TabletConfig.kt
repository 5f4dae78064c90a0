/*
 * Exposes one private SharedPreferences file as typed properties: each getter reads its key with a
 * fallback default, and each setter writes at once through its own apply() edit. Only serverUrl is
 * delegated to AppPrefs, so it is stored outside this file. Range rules live in the accessors:
 * offlineDays is clamped only when written, while the TTS interval is clamped on both read and
 * write. The apply method rewrites the connection fields, which isConfigured and apiClient then
 * read.
 */
package fr.alvoro.tablet

import android.content.Context
import android.content.SharedPreferences
import fr.alvoro.core.ApiClient
import fr.alvoro.core.AppPrefs
import java.util.UUID

/** Persistent tablet config in its own `haa-tablet` SharedPreferences file. The server
 *  connection URL is kept in [AppPrefs]. */
class TabletConfig(context: Context) {
    /**
     * Uses the application context so the instance keeps no reference to a shorter-lived context
     * such as an Activity.
     */
    private val prefs = context.applicationContext.getSharedPreferences("haa-tablet", Context.MODE_PRIVATE)
    private val app = AppPrefs(context)

    /** Stable per-install id. Generated on first read, then persisted. */
    val tabletId: String get() = prefs.getString(KEY_TABLET_ID, null) ?: run {
        // UUID text has 36 characters with four hyphens; removing them leaves 32 hex digits, so
        // the id is 't' plus 32 characters, 33 in all.
        val id = "t" + UUID.randomUUID().toString().replace("-", "")
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next call finds the stored id and returns it.
        prefs.edit().putString(KEY_TABLET_ID, id).apply()
        id
    }

    var label: String
        get() = prefs.getString(KEY_LABEL, "") ?: ""
        set(v) = prefs.edit().putString(KEY_LABEL, v).apply()

    /** Server base URL, stored in [AppPrefs]. */
    var serverUrl: String
        get() = app.serverUrl
        set(v) { app.serverUrl = v }

    var tabletToken: String
        get() = prefs.getString(KEY_TOKEN, "") ?: ""
        set(v) = prefs.edit().putString(KEY_TOKEN, v).apply()

    /** Current Box URL. */
    var boxUrl: String
        get() = prefs.getString(KEY_BOX_URL, "") ?: ""
        set(v) = prefs.edit().putString(KEY_BOX_URL, v).apply()

    /** Last known Box URL. */
    var lastBoxUrl: String
        get() = prefs.getString(KEY_LAST_BOX_URL, "") ?: ""
        set(v) = prefs.edit().putString(KEY_LAST_BOX_URL, v).apply()

    /** Whether the tablet is registered; cleared by [apply]. */
    var registered: Boolean
        get() = prefs.getBoolean(KEY_REGISTERED, false)
        set(v) = prefs.edit().putBoolean(KEY_REGISTERED, v).apply()

    /** Ids marked as played. */
    var played: Set<String>
        get() = prefs.getStringSet(KEY_PLAYED, emptySet()) ?: emptySet()
        set(v) = prefs.edit().putStringSet(KEY_PLAYED, v).apply()

    /** Kiosk lock; default off. */
    var kioskEnabled: Boolean
        get() = prefs.getBoolean(KEY_KIOSK, false)
        set(v) = prefs.edit().putBoolean(KEY_KIOSK, v).apply()

    /** Offline days (default 7). Clamped to [1, 90] on write. */
    var offlineDays: Int
        get() = prefs.getInt(KEY_OFFLINE_DAYS, DEFAULT_OFFLINE_DAYS)
        set(v) = prefs.edit().putInt(KEY_OFFLINE_DAYS, v.coerceIn(1, 90)).apply()

    /**
     * Falls back to the ADDON key when unset; a stored string is returned as is, with no check
     * that it names a known style.
     */
    var style: String
        get() = prefs.getString(KEY_STYLE, TabletStyle.ADDON.key) ?: ""
        set(v) = prefs.edit().putString(KEY_STYLE, v).apply()

    var wallpaper: String
        get() = prefs.getString(KEY_WALLPAPER, TabletWallpaper.NETWORK.key) ?: ""
        set(v) = prefs.edit().putString(KEY_WALLPAPER, v).apply()

    var ttsEnabled: Boolean
        get() = prefs.getBoolean(KEY_TTS_ENABLED, false)
        set(v) = prefs.edit().putBoolean(KEY_TTS_ENABLED, v).apply()

    /** TTS interval in seconds, clamped by [clampTtsSeconds] on read and write. */
    var ttsIntervalSeconds: Int
        get() = clampTtsSeconds(prefs.getInt(KEY_TTS_INTERVAL, TTS_DEFAULT_SECONDS))
        set(v) = prefs.edit().putInt(KEY_TTS_INTERVAL, clampTtsSeconds(v)).apply()

    /** Dark stop threshold in lux (default 5). */
    var darkStopLux: Float
        get() = prefs.getFloat(KEY_DARK_STOP, 5f)
        set(v) = prefs.edit().putFloat(KEY_DARK_STOP, v).apply()

    /** Dark resume threshold in lux (default 10). */
    var darkResumeLux: Float
        get() = prefs.getFloat(KEY_DARK_RESUME, 10f)
        set(v) = prefs.edit().putFloat(KEY_DARK_RESUME, v).apply()

    /**
     * Requires label, server URL and token to be non-blank; boxUrl is not checked, so an empty Box
     * URL still counts as configured.
     */
    val isConfigured: Boolean
        get() = label.isNotBlank() && serverUrl.isNotBlank() && tabletToken.isNotBlank()

    /**
     * Builds a fresh client from the current values on every call, so values stored by apply are
     * used on the next call.
     */
    fun apiClient(): ApiClient = ApiClient(serverUrl, tabletToken)

    /** Stores new connection values and clears [registered]. */
    fun apply(label: String, serverUrl: String, tabletToken: String, boxUrl: String) {
        // Each assignment below is a separate edit, so the values are written one by one rather
        // than atomically; registered is set false before any new value is stored.
        registered = false
        this.label = label
        this.serverUrl = serverUrl
        this.tabletToken = tabletToken
        this.boxUrl = boxUrl
    }

    companion object {
        private const val KEY_TABLET_ID = "tabletId"
        private const val KEY_LABEL = "label"
        private const val KEY_TOKEN = "tabletToken"
        private const val KEY_BOX_URL = "boxUrl"
        private const val KEY_LAST_BOX_URL = "lastBoxUrl"
        private const val KEY_REGISTERED = "registered"
        private const val KEY_PLAYED = "played"
        private const val KEY_KIOSK = "kioskEnabled"
        private const val KEY_OFFLINE_DAYS = "offlineDays"
        private const val KEY_STYLE = "style"
        private const val KEY_WALLPAPER = "wallpaper"
        private const val KEY_TTS_ENABLED = "ttsEnabled"
        private const val KEY_TTS_INTERVAL = "ttsIntervalSeconds"
        private const val KEY_DARK_STOP = "darkStopLux"
        private const val KEY_DARK_RESUME = "darkResumeLux"
        const val DEFAULT_OFFLINE_DAYS = 7
    }
}

/** Asks the server for the Box's local URL, then checks it through the Box `info` call.
 *  Returns that URL, or `null` when the token or server URL is missing or either call fails. */
suspend fun TabletConfig.boxUrlFromServer(): String? {
    if (tabletToken.isBlank() || serverUrl.isBlank()) return null
    val candidate = runCatching { apiClient().boxLocalUrl() }.getOrNull() ?: return null
    // The info() result is discarded; only whether it throws matters.
    return runCatching { BoxClient(candidate).info(); candidate }.getOrNull()
}
