/*
 * Routes the link's command stream through a CommandCollector so the model handles each box
 * command while run suspends.
 */
package fr.alvoro.tablet

private class CommandWatcher(
    private val link: MqttLink,
    private val model: TabletViewModel,
    private val client: BoxClient,
    private val info: BoxInfo,
) {
    suspend fun run() {
        link.commands.collect(CommandCollector(model, client, info))
    }
}
