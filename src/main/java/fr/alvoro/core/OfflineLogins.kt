/*
 * Keeps recently accepted logins in a private SharedPreferences file as one JSON array string, so
 * a login can be checked without the network. Every public method reads the whole list through
 * load, and put and purge write the whole list back through save, so each call works on a fresh
 * copy. Each entry holds a salted verifier from PasswordVerifier instead of the password, plus the
 * account and the time it was saved. inspect names why an attempt fails, and check reduces that to
 * an account or null.
 */
package fr.alvoro.core

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Derniers comptes reconnus, pour la connexion hors-ligne.
 *
 * Le mot de passe n'y figure jamais : on ne stocke que son empreinte de
 * dérivation (voir [PasswordVerifier]).
 */
class OfflineLogins(private val prefs: SharedPreferences) {

    /**
     * The application context is used, so any Context opens the same "haa-offline" file.
     */
    constructor(context: Context) :
        this(context.applicationContext.getSharedPreferences("haa-offline", Context.MODE_PRIVATE))

    /** Mémorise le compte, en remplaçant une entrée existante pour le même identifiant. */
    fun put(login: String, password: String, account: Account,
            now: Long = System.currentTimeMillis()) {
        // Logins match regardless of case, so saving "Anne" replaces "anne". The new entry goes at
        // the end with the login as typed, which keeps at most one entry per login.
        val entries = load()
            .filterNot { it.login.equals(login, ignoreCase = true) }
            .plus(
                CachedLogin(
                    login = login,
                    verifier = PasswordVerifier.create(password),
                    account = account,
                    savedAt = now,
                )
            )
        // The whole list is rewritten each time, and a new random salt is drawn even for an
        // unchanged password.
        save(entries)
    }

    /** Ce que vaut l'essai, en nommant la raison quand il échoue. */
    fun inspect(login: String, password: String, maxAgeDays: Int,
                now: Long = System.currentTimeMillis()): CacheCheck {
        // Only the first case-insensitive match counts, and put keeps just one match per login.
        val entry = load().firstOrNull { it.login.equals(login, ignoreCase = true) }
            ?: return CacheCheck.Unknown
        // Age is checked before the password, so an old entry reports Expired even when the
        // password is wrong. For example, maxAgeDays 30 gives 2,592,000,000 ms, and an entry saved
        // 31 days ago is refused. Int times Long yields a Long product.
        if (now - entry.savedAt > maxAgeDays * DAY_MS) return CacheCheck.Expired
        return if (PasswordVerifier.verify(password, entry.verifier)) {
            CacheCheck.Allowed(entry.account)
        } else {
            CacheCheck.WrongPassword
        }
    }

    /**
     * Le compte associé à ce couple identifiant/mot de passe, s'il existe
     * et si sa connexion précédente n'est pas trop ancienne. [maxAgeDays]
     * fixe ce qu'on accepte de rejouer dans le temps.
     */
    fun check(login: String, password: String, maxAgeDays: Int,
              now: Long = System.currentTimeMillis()): Account? =
        (inspect(login, password, maxAgeDays, now) as? CacheCheck.Allowed)?.account

    /** Retire les comptes trop anciens pour qu'on les rejoue encore. */
    fun purge(maxAgeDays: Int, now: Long = System.currentTimeMillis()) {
        // Entries exactly at the limit stay, which matches inspect, where only an age strictly
        // beyond the limit expires.
        save(load().filter { now - it.savedAt <= maxAgeDays * DAY_MS })
    }

    /** Oublie tous les comptes mémorisés : plus aucun ne passe. */
    fun clear() {
        // The next load finds no key and falls back to an empty list.
        prefs.edit().remove(KEY).apply()
    }

    private fun load(): List<CachedLogin> {
        // A missing key or unparsable text both give an empty list.
        val array = runCatching { JSONArray(prefs.getString(KEY, "[]")) }
            .getOrDefault(JSONArray())
        return List(array.length()) { index ->
            val item = array.getJSONObject(index)
            // The field names must match those written by save.
            CachedLogin(
                login = item.getString("login"),
                verifier = item.getString("verifier"),
                account = Account.fromJson(item.getJSONObject("account")),
                savedAt = item.getLong("savedAt"),
            )
        }
    }

    private fun save(entries: List<CachedLogin>) {
        val array = JSONArray()
        entries.forEach { entry ->
            array.put(
                JSONObject()
                    .put("login", entry.login)
                    .put("verifier", entry.verifier)
                    .put("account", entry.account.toJson())
                    .put("savedAt", entry.savedAt)
            )
        }
        prefs.edit().putString(KEY, array.toString()).apply()
    }

    private companion object {
        const val KEY = "logins"
        /**
         * One day in milliseconds: 86,400,000.
         */
        const val DAY_MS = 24L * 60 * 60 * 1000
    }
}
