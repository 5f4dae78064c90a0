/*
 * Feeds the link's revision announcements to a RevisionCollector, which syncs the plan when a
 * newer revision arrives.
 */
package fr.alvoro.tablet

import kotlinx.coroutines.CoroutineScope

private class RevisionWatcher(
    private val link: MqttLink,
    private val model: TabletViewModel,
    private val client: BoxClient,
    private val info: BoxInfo,
) {
    suspend fun run(scope: CoroutineScope) {
        // Collection runs in the caller's coroutine until cancelled, and scope is only passed on
        // to the collector.
        link.revisions.collect(RevisionCollector(model, scope, client, info))
    }
}
