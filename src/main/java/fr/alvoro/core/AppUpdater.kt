/*
 * Keeps the app up to date from the HAA server: asks which version the server offers, downloads
 * its APK into the cache, then installs it, silently through PackageInstaller where the app may
 * (device owner), or through the system installer, which asks the person.
 */
package fr.alvoro.core

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import okhttp3.OkHttpClient
import okhttp3.Request

/** Version proposée par le serveur. */
data class AppUpdate(val versionCode: Long, val versionName: String)

object AppUpdater {
    private val http = OkHttpClient()

    /**
     * Vérifie et télécharge la mise à jour. En arrière-plan, elle attend là qu'un aidant
     * l'installe ; sinon l'installateur du système la propose tout de suite.
     */
    suspend fun check(context: Context, background: Boolean) {
        checkNow(context) ?: return
        val apk = download(context) ?: return
        if (!background) install(context, apk, silent = false)
    }

    /** La version du serveur si elle est plus récente que celle installée, sinon null. */
    suspend fun checkNow(context: Context): AppUpdate? {
        val json = JsonHttp(AppPrefs(context).serverUrl, null).request("GET", "/app/version").obj()
        val offered = AppUpdate(json.getLong("versionCode"), json.optString("versionName"))
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        return offered.takeIf { it.versionCode > installed }
    }

    /** Télécharge l'APK proposé dans le cache ; null si le téléchargement échoue. */
    suspend fun download(context: Context): File? = runCatching {
        runInterruptible(Dispatchers.IO) {
            val request = Request.Builder().url(AppPrefs(context).serverUrl.trimEnd('/') + "/app/apk").build()
            http.newCall(request).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) return@runInterruptible null
                val apk = File(context.cacheDir, "updates/haa.apk").apply { parentFile?.mkdirs() }
                apk.outputStream().use { body.byteStream().copyTo(it) }
                apk
            }
        }
    }.getOrNull()

    /** Installe [apk] : sans question quand [silent] (propriétaire de l'appareil), sinon par l'installateur du système. */
    fun install(context: Context, apk: File, silent: Boolean) {
        if (!silent) {
            context.startActivity(installIntent(context, apk).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        val installer = context.packageManager.packageInstaller
        val id = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
        )
        installer.openSession(id).use { session ->
            session.openWrite("haa.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            val done = PendingIntent.getBroadcast(
                context, id, Intent("${context.packageName}.UPDATED").setPackage(context.packageName),
                PendingIntent.FLAG_MUTABLE,
            )
            session.commit(done.intentSender)
        }
    }

    /**
     * Installation demandée depuis un écran : d'abord l'autorisation d'installer si elle manque,
     * puis l'installateur du système sur la version téléchargée. [openScreen] ouvre l'écran voulu.
     */
    fun installInteractive(activity: Activity, openScreen: (Intent) -> Unit) {
        if (!activity.packageManager.canRequestPackageInstalls()) {
            openScreen(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")),
            )
            return
        }
        MainScope().launch {
            runCatching { checkNow(activity) }.getOrNull() ?: return@launch
            download(activity)?.let { openScreen(installIntent(activity, it)) }
        }
    }

    private fun installIntent(context: Context, apk: File): Intent =
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(
                FileProvider.getUriForFile(context, "${context.packageName}.files", apk),
                "application/vnd.android.package-archive",
            )
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}
