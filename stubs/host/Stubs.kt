/*
 * STAND-IN launcher: runs the HAA server and box stand-ins (the real ones can't be had here) in one
 * process until it is killed, for trying the app by hand, with a real MQTT broker (mosquitto) that
 * the box publishes through:
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.StubsKt [-Dexec.args="8443 8080 1883"]
 * Each line typed on its standard input makes the box send a command to a tablet, as a real box
 * would, unplugs the box or the server and plugs it in again, or sets the state that the server
 * reports for a household's box (see HELP).
 */
package stubs

import java.util.concurrent.CountDownLatch
import org.json.JSONObject

private const val HELP = """Commandes (une par ligne) :
  play <tablette> <tâche>                  ex. play tab-salon t-medicaments
  notice <tablette> <titre>
  reminder <tablette> <titre> / <texte>
  camera <tablette> on|off <qui> / <caméra>
  close <tablette> <exécution>
  box off|on                               le boîtier débranché, puis rebranché
  server off|on                            le serveur injoignable, puis de retour
  boxstate <maison> <état>                 ex. boxstate h1 quarantine"""

/** args: [server port (8443)] [box port (8080)] [broker port (1883)]. */
fun main(args: Array<String>) {
    val broker = Mosquitto.start(args.getOrNull(2)?.toInt() ?: 1883)
    val server = HaaServerStub.start(args.getOrNull(0)?.toInt() ?: 8443)
    val box = BoxStub.start(server, port = args.getOrNull(1)?.toInt() ?: 8080, mqttUrl = broker.url)
    Runtime.getRuntime().addShutdownHook(Thread {
        box.stop()
        server.stop()
        broker.stop()
    })
    println("HAA server stand-in: ${server.url}")
    println("Box stand-in (${box.householdId}): ${box.url}, MQTT broker ${broker.url}")
    println("Trust store: ${HaaServerStub.trustStore} (PKCS12, password haa-stub)")
    println(HELP)
    // Without a standard input (run in the background), the stand-ins still run until killed.
    generateSequence(::readLine).forEach { line -> if (line.isNotBlank()) command(server, box, line) }
    CountDownLatch(1).await()
}

/** Turns one typed line into a box command, or a switch of a stand-in, and says what came of it. */
private fun command(server: HaaServerStub, box: BoxStub, line: String) {
    val words = line.trim().split(Regex("\\s+"), limit = 3)
    val type = words[0]
    val tabletId = words.getOrNull(1) ?: return println(HELP)
    val rest = words.getOrElse(2) { "" }
    when (type) {
        "box" -> return box.power(tabletId == "on").also { println("Boîtier : $tabletId") }
        "server" -> return server.power(tabletId == "on").also { println("Serveur : $tabletId") }
        "boxstate" -> return server.setBoxState(tabletId, rest).also { println("Boîtier de $tabletId : $rest") }
    }
    val (first, second) = rest.substringBefore(" / ") to rest.substringAfter(" / ", "")
    val payload = when (type) {
        "play" -> JSONObject().put("taskId", rest)
        "notice" -> JSONObject().put("runId", "").put("title", rest)
        "reminder" -> JSONObject().put("id", "rappel-${System.currentTimeMillis()}").put("title", first).put("text", second)
        "camera" -> JSONObject().put("active", first.substringBefore(" ") != "off")
            .put("viewerName", first.substringAfter(" ", "")).put("cameraName", second)
        "close" -> JSONObject().put("runId", rest)
        else -> return println(HELP)
    }
    runCatching { box.command(tabletId, type, payload) }
        .onSuccess { runId -> println("Envoyé : $type à $tabletId" + (runId?.let { " (exécution $it)" } ?: "")) }
        .onFailure { println("Refusé : ${it.message}") }
}
