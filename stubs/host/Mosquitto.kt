/*
 * Runs Debian's mosquitto, a real MQTT broker (not a stand-in), as a child process on a loopback
 * port, for the box stand-in to publish its commands through. The tests and the launcher start one
 * each and stop it afterwards.
 */
package stubs

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit

class Mosquitto private constructor(private val process: Process, val port: Int) {
    /** The broker's address as the box announces it. */
    val url: String = "mqtt://127.0.0.1:$port"

    fun stop() {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }

    companion object {
        /** Starts mosquitto on [port] (0: any free port) and returns once it accepts connections. */
        fun start(port: Int = 0): Mosquitto {
            val chosen = if (port > 0) port else ServerSocket(0).use { it.localPort }
            val binary = File("/usr/sbin/mosquitto").takeIf { it.canExecute() }?.path ?: "mosquitto"
            val process = ProcessBuilder(binary, "-p", "$chosen")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            repeat(100) {
                if (runCatching { Socket("127.0.0.1", chosen).close() }.isSuccess) return Mosquitto(process, chosen)
                check(process.isAlive) { "mosquitto s'est arrêté (apt-get install -y mosquitto ?)" }
                Thread.sleep(50)
            }
            process.destroy()
            error("mosquitto ne répond pas sur le port $chosen")
        }
    }
}
