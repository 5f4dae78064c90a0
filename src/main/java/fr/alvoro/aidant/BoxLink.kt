/*
 * Finds the household's box for the caregiver screens: the address kept in the session, else the
 * one the server knows, else the one the box announces on the network (the first found is kept in
 * the session), with the caregiver's access. The presence and the escalation history that the home
 * screen shows are read from the box through it.
 */
package fr.alvoro.aidant

import android.content.Context
import fr.alvoro.core.BoxDiscovery
import fr.alvoro.creator.BoxEscalation
import fr.alvoro.creator.CreatorApi

/** L'adresse du boîtier. */
data class BoxRoute(val base: String)

/** Le boîtier joignable ([route], null si introuvable) et l'accès de l'aidant ([access]). */
data class BoxLink(val route: BoxRoute?, val access: CreatorAccess?)

/** Le boîtier du foyer de [session] ; l'adresse trouvée est retenue dans session.boxUrl. */
suspend fun resolveBoxLink(context: Context, session: AidantSession): BoxLink {
    val access = session.creatorAccess()
    val url = session.boxUrl.ifEmpty { null }
        ?: runCatching { session.serverApi().boxLocalUrl() }.getOrNull()
        ?: BoxDiscovery.discover(context)
    if (url != null && url != session.boxUrl) session.boxUrl = url
    return BoxLink(url?.let(::BoxRoute), access)
}

/** Les tablettes devant lesquelles le boîtier voit quelqu'un ; aucune sans boîtier. */
internal suspend fun fetchPresent(vm: AidantViewModel): Set<String> {
    val link = resolveBoxLink(vm.getApplication(), vm)
    val route = link.route ?: return emptySet()
    val access = link.access ?: return emptySet()
    return CreatorApi(route.base, access.token).tablets().filter { it.present }.map { it.id }.toSet()
}

/** L'historique des escalades du boîtier ; null sans boîtier. */
internal suspend fun loadHistory(vm: AidantViewModel): List<BoxEscalation>? {
    val link = resolveBoxLink(vm.getApplication(), vm)
    val route = link.route ?: return null
    val access = link.access ?: return null
    return CreatorApi(route.base, access.token).escalations()
}
