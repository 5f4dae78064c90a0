/*
 * The caregiver areas that live on the household's box: the creator (tasks, agendas, sensors and
 * actions), the media of the plan with a preview player, and the escalation history. Each finds
 * the box through resolveBoxLink; a box that can't be found says so, with a way back.
 */
package fr.alvoro.aidant

import android.view.LayoutInflater
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import fr.alvoro.core.HaaSpacing
import fr.alvoro.creator.CreatorApi
import fr.alvoro.creator.CreatorScreen
import fr.alvoro.creator.CreatorTab
import fr.alvoro.creator.R
import org.json.JSONObject

/**
 * Le créateur sur le boîtier du foyer, ouvert sur les tâches, sur les agendas ([openAgendas]) ou
 * sur les capteurs et actions ([openActions]).
 */
@Composable
fun CreatorHost(session: AidantSession, openAgendas: Boolean = false, openActions: Boolean = false) {
    // The context is read here, during composition, because resolveBoxLink needs it inside the
    // coroutine, where LocalContext cannot be read.
    val context = LocalContext.current
    // The close action and the start tab below are chosen from the same two flags, in the same
    // order. If both flags are true, openAgendas wins, giving closeAgendas and the EVENTS tab.
    val close = when {
        openAgendas -> session::closeAgendas
        openActions -> session::closeSensorActions
        else -> session::closeCreator
    }
    // null until the search ends.
    var link by remember { mutableStateOf<BoxLink?>(null) }
    // The effect is keyed on the session, so the search runs once per session. Any exception
    // thrown while resolving, for example from creatorAccess, becomes an empty BoxLink. The screen
    // then shows NoBox instead of staying on the search text.
    LaunchedEffect(session) {
        link = runCatching { resolveBoxLink(context, session) }.getOrElse { BoxLink(null, null) }
    }
    // The state is copied into locals so that the null checks below can smart-cast its fields.
    val found = link
    val route = found?.route
    val access = found?.access
    when {
        // A null link means the search has not finished yet; it does not mean the box is missing.
        found == null -> Text("Recherche du boîtier…", modifier = Modifier.padding(HaaSpacing.xl))
        // A box address without access, or access without an address, is treated as no box. NoBox
        // gets the same close action that the creator would have used.
        route == null || access == null -> NoBox(close)
        else -> {
            // The client is rebuilt only when the route or the access changes, and both are
            // compared by data-class equality. A new but equal link therefore reuses the same
            // CreatorApi.
            val api = remember(route, access) { CreatorApi(route.base, access.token) }
            // This is null when the host keeps the interface default, and then the creator runs
            // without a place for unsent changes.
            val keeper = remember(access) { session.unsentKeeper(access) }
            val start = when {
                openAgendas -> CreatorTab.EVENTS
                openActions -> CreatorTab.SENSORS
                else -> CreatorTab.TASKS
            }
            CreatorScreen(api, onClose = close, keeper = keeper, start = start)
        }
    }
}

/** Les médias du planning du foyer, chacun avec un aperçu. */
@Composable
fun MediaHost(session: AidantSession) {
    // Three values track the load. link is set only once the media list has loaded. media stays
    // null until then. error holds the message when there is no box or the load failed.
    val context = LocalContext.current
    var link by remember { mutableStateOf<BoxLink?>(null) }
    var media by remember { mutableStateOf<List<JSONObject>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var preview by remember { mutableStateOf<JSONObject?>(null) }
    // A missing box and a thrown failure both end here in error, and media then stays null for
    // good.
    LaunchedEffect(session) {
        runCatching {
            val found = resolveBoxLink(context, session)
            val route = found.route
            val access = found.access
            if (route == null || access == null) {
                error = "Boîtier introuvable : les médias ne peuvent pas être affichés."
            } else {
                // optJSONArray gives null when the plan has no "media" array.
                val items = CreatorApi(route.base, access.token).plan().optJSONArray("media")
                // With a null array the length is 0, so items!! is never evaluated. A plan without
                // "media" gives an empty list and shows "Aucun média dans le planning.".
                media = List(items?.length() ?: 0) { items!!.getJSONObject(it) }
                // link is set only after the list is in place, so no preview can be built before
                // the media have loaded.
                link = found
            }
        }.onFailure { error = it.message ?: "Boîtier injoignable" }
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(HaaSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
    ) {
        Text("Médias", style = MaterialTheme.typography.headlineSmall)
        // An error and the loading text never show together: loading appears only while neither
        // the list nor an error exists.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        val list = media
        when {
            list == null && error == null -> Text("Chargement…")
            list != null && list.isEmpty() -> Text("Aucun média dans le planning.")
        }
        list?.forEach { item ->
            val name = item.optString("title").ifEmpty { item.optString("id") }
            // An item without a title is labelled by its id, followed by its kind in brackets.
            Text("$name (${item.optString("kind")})", style = MaterialTheme.typography.titleSmall)
            // Each press replaces the previously chosen item, so at most one preview exists at a
            // time.
            OutlinedButton(onClick = { preview = item }) { Text("Aperçu de $name") }
        }
        val shown = preview
        val found = link
        // Both the route and the access must be there, which is true only after the success branch
        // above has run.
        if (shown != null && found?.route != null && found.access != null) {
            // The item's url is appended to the route base as it is, with no separator added
            // between them.
            MediaPreview(found.route.base + shown.optString("url"), found.access.token)
        }
        TextButton(onClick = session::closeMedia) { Text("Retour") }
    }
}

/** Lit [url] (avec le jeton de l'aidant) dans le lecteur du créateur ; libéré en quittant. */
@Composable
private fun MediaPreview(url: String, token: String) {
    val context = LocalContext.current
    // The player is keyed on the url only. Choosing another item builds a new player, and the
    // DisposableEffect below releases the old one.
    val player = remember(url) {
        // Every HTTP request this data source makes carries the caregiver's token as a Bearer
        // Authorization header.
        val http = DefaultHttpDataSource.Factory()
            .setDefaultRequestProperties(mapOf("Authorization" to "Bearer $token"))
        ExoPlayer.Builder(context).setMediaSourceFactory(DefaultMediaSourceFactory(http)).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            // prepare only starts loading the media; ExoPlayer does not play until play is
            // requested, which here happens through the PlayerView controls.
            prepare()
        }
    }
    // The player is released when the url changes or when the preview leaves the composition.
    DisposableEffect(player) { onDispose { player.release() } }
    // The view is inflated from the creator module's layout, and update reattaches the current
    // player on each recomposition.
    AndroidView(
        modifier = Modifier.fillMaxWidth().height(240.dp),
        factory = { ctx -> LayoutInflater.from(ctx).inflate(R.layout.haa_preview_player, null) as PlayerView },
        update = { it.player = player },
    )
}

/** L'historique des escalades du boîtier. */
@Composable
fun HistoryScreen(session: AidantSession) {
    // Per the session's contract, null means the history is not loaded yet; that case is told
    // apart from an empty history below.
    val history by session.history.collectAsStateWithLifecycle()
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(HaaSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
    ) {
        Text("Historique", style = MaterialTheme.typography.headlineSmall)
        val entries = history
        when {
            entries == null -> Text("Chargement…")
            entries.isEmpty() -> Text("Aucune escalade pour l'instant.")
            else -> entries.forEach {
                // Each entry reads as time · tablet · task, followed on the next line by its
                // outcome.
                Text(
                    "${timeText(it.at)} · ${it.tabletLabel} · ${it.taskTitle}",
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(it.outcome, style = MaterialTheme.typography.bodySmall)
            }
        }
        TextButton(onClick = session::closeHistory) { Text("Retour") }
    }
}

/**
 * Shown when the box has no address or the caregiver has no access; onBack is the caller's close
 * action.
 */
@Composable
private fun NoBox(onBack: () -> Unit) {
    Column(modifier = Modifier.padding(HaaSpacing.xl), verticalArrangement = Arrangement.spacedBy(HaaSpacing.md)) {
        Text("Boîtier introuvable : vérifie qu'il est allumé et sur le même réseau que ce téléphone.")
        TextButton(onClick = onBack) { Text("Retour") }
    }
}
