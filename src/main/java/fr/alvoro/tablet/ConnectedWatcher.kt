/*
 * Mirrors the link's connected stream into the model's status and suspends while collecting.
 */
package fr.alvoro.tablet

private class ConnectedWatcher(
    private val link: MqttLink,
    private val model: TabletViewModel,
) {
    suspend fun run() {
        link.connected.collect(ConnectedCollector(model))
    }
}
