/*
 * STAND-IN launcher: runs the HAA server and box stand-ins (the real ones can't be had here) in one
 * process until it is killed, for trying the app by hand:
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.StubsKt [-Dexec.args="8443 8080"]
 */
package stubs

import java.util.concurrent.CountDownLatch

/** args: [server port (8443)] [box port (8080)]. */
fun main(args: Array<String>) {
    val server = HaaServerStub.start(args.getOrNull(0)?.toInt() ?: 8443)
    val box = BoxStub.start(server, port = args.getOrNull(1)?.toInt() ?: 8080)
    Runtime.getRuntime().addShutdownHook(Thread {
        box.stop()
        server.stop()
    })
    println("HAA server stand-in: ${server.url}")
    println("Box stand-in (${box.householdId}): ${box.url}")
    println("Trust store: ${HaaServerStub.trustStore} (PKCS12, password haa-stub)")
    CountDownLatch(1).await()
}
