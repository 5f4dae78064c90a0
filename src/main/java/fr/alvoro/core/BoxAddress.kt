/*
 * The box's address on the home network: read from what a person types, shown back briefly, and
 * found by the service that the box announces on the network (DNS-SD through Android's NsdManager).
 */
package fr.alvoro.core

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.URI
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

object BoxAddress {
    /** Port HTTP du boîtier quand l'adresse n'en donne pas. */
    const val PORT = 8080

    private val ipv4 = Regex("""(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})(:\d{1,5})?""")

    /** « 192.168.1.42 » (port facultatif) → « http://192.168.1.42:8080 » ; null si ce n'est pas une adresse IP. */
    fun fromInput(raw: String): String? {
        val text = raw.trim().removePrefix("http://").trimEnd('/')
        val match = ipv4.matchEntire(text) ?: return null
        if (match.groupValues.drop(1).take(4).any { it.toInt() > 255 }) return null
        return "http://" + if (match.groupValues[5].isEmpty()) "$text:$PORT" else text
    }

    /** L'hôte de l'adresse, avec son port s'il n'est pas celui par défaut. */
    fun display(url: String): String {
        val uri = runCatching { URI(url) }.getOrNull() ?: return url
        val host = uri.host ?: return url
        return if (uri.port > 0 && uri.port != PORT) "$host:${uri.port}" else host
    }
}

object BoxDiscovery {
    private const val SERVICE_TYPE = "_haa-box._tcp."

    /** L'adresse du premier boîtier annoncé sur le réseau, ou null si aucun ne répond à temps. */
    suspend fun discover(context: Context, timeoutMs: Long = 5_000L): String? {
        val nsd = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return null
        val found = CompletableDeferred<String?>()
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(service: NsdServiceInfo) {
                nsd.resolveService(service, object : NsdManager.ResolveListener {
                    override fun onServiceResolved(info: NsdServiceInfo) {
                        info.host?.hostAddress?.let { found.complete("http://$it:${info.port}") }
                    }
                    override fun onResolveFailed(info: NsdServiceInfo, error: Int) {}
                })
            }
            override fun onStartDiscoveryFailed(type: String, error: Int) { found.complete(null) }
            override fun onStopDiscoveryFailed(type: String, error: Int) {}
            override fun onDiscoveryStarted(type: String) {}
            override fun onDiscoveryStopped(type: String) {}
            override fun onServiceLost(service: NsdServiceInfo) {}
        }
        runCatching { nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener) }
            .onFailure { return null }
        return try {
            withTimeoutOrNull(timeoutMs) { found.await() }
        } finally {
            runCatching { nsd.stopServiceDiscovery(listener) }
        }
    }
}
