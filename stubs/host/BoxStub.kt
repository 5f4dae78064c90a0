/*
 * STAND-IN for the box, the small HTTP server on the home network that commands the house's other
 * machines and can't be had here. Only a plain stand-in: it knows the caregivers of its household
 * through the HAA server stand-in's account store (in-process) and registers its address there.
 * For now it answers the box login only.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class BoxStub private constructor(
    private val server: HaaServerStub,
    val householdId: String,
    private val http: HttpServer,
    private val executor: ExecutorService,
) {
    private val lock = Any()
    private val random = SecureRandom()
    /** This box's own tokens (access and refresh) → account id. */
    private val tokens = mutableMapOf<String, String>()

    /** The box's address on the home network, e.g. "http://127.0.0.1:8080". */
    val url: String = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/", routes())
        http.start()
        server.setBoxUrl(householdId, url)
    }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    private fun secret(): String = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    /** Every path of the box; later ones are added here. */
    private fun routes() = Router(lock).apply {
        post("/auth/login") { call ->
            val account = server.checkCaregiver(householdId, call.body.optString("login"), call.body.optString("password"))
                ?: throw Fail(401, "Identifiant ou mot de passe incorrect.")
            val token = secret()
            val refresh = secret()
            tokens[token] = account.getString("id")
            tokens[refresh] = account.getString("id")
            JSONObject().put("token", token).put("refreshToken", refresh).put("account", account)
        }
    }

    companion object {
        /** Starts a box of [householdId] on 127.0.0.1:[port] (0: any free port). */
        fun start(server: HaaServerStub, householdId: String = "h1", port: Int = 0): BoxStub {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            val executor = Executors.newCachedThreadPool()
            http.executor = executor
            return BoxStub(server, householdId, http, executor)
        }
    }
}
