/*
 * The creator, where the caregiver prepares and publishes the plan that the tablets play: it loads
 * the plan from the box, lists its tasks and events, and publishes each addition, change or removal
 * made in the editors (CreatorEditors.kt) as one change (CreatorApi). A change that finds the box
 * unreachable is kept by the UnsentKeeper and shown as not sent yet; the keeper's changes go first
 * at the next load or publish. The sensors tab lists the tablets that the box watches and whether
 * it sees someone there.
 */
package fr.alvoro.creator

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.alvoro.core.ApiException
import fr.alvoro.core.HaaSpacing
import fr.alvoro.core.HaaTheme
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Les onglets du créateur. */
enum class CreatorTab { TASKS, EVENTS, SENSORS }

/** Ce que l'éditeur ouvert modifie : une tâche ou un événement, null pour en ajouter un. */
private class Editing(val type: String, val item: JSONObject?)

/**
 * L'éditeur du plan. [keeper] garde les modifications faites quand la box ne répond pas ;
 * sans lui, elles sont perdues et l'erreur est affichée.
 */
@Composable
fun CreatorScreen(
    api: CreatorApi,
    onClose: () -> Unit,
    keeper: UnsentKeeper? = null,
    start: CreatorTab = CreatorTab.TASKS,
) {
    var tab by remember { mutableStateOf(start) }
    var plan by remember { mutableStateOf<JSONObject?>(null) }
    var tablets by remember { mutableStateOf<List<BoxTablet>?>(null) }
    var pending by remember { mutableStateOf(keeper?.pending().orEmpty()) }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var loads by remember { mutableIntStateOf(0) }
    var editing by remember { mutableStateOf<Editing?>(null) }
    val scope = rememberCoroutineScope()

    // Each load first sends what waits, then reads the plan and the tablets.
    LaunchedEffect(api, loads) {
        busy = true
        message = try {
            keeper?.flush(api)
            null
        } catch (e: ApiException) {
            e.message
        }
        try {
            plan = api.plan()
            tablets = api.tablets()
        } catch (e: ApiException) {
            message = e.message
        }
        pending = keeper?.pending().orEmpty()
        busy = false
    }

    fun publish(change: JSONObject) {
        editing = null
        scope.launch {
            busy = true
            message = try {
                keeper?.flush(api)
                api.publish(change)
                plan = api.plan()
                null
            } catch (e: ApiException) {
                if (e.unreachable && keeper != null) {
                    keeper.keep(change)
                    "Boîtier injoignable : la modification est gardée, elle sera envoyée dès qu'il répondra."
                } else {
                    e.message
                }
            }
            pending = keeper?.pending().orEmpty()
            busy = false
        }
    }

    val tasks = itemsOf(plan, "task", pending).sortedBy { it.optJSONObject("schedule")?.optString("time") }
    val events = itemsOf(plan, "event", pending)
        .sortedWith(compareBy({ it.optString("date") }, { it.optString("start") }))
    val media = plan?.optJSONArray("media")?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty()

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(HaaSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
        ) {
            Text("Créateur", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            if (busy) Text("Chargement…")
            OutlinedButton(onClick = { loads++ }, enabled = !busy) { Text("Actualiser") }
            Button(onClick = onClose) { Text("Fermer") }
        }
        TabRow(selectedTabIndex = tab.ordinal) {
            CreatorTab.entries.forEach {
                Tab(
                    selected = tab == it,
                    onClick = { tab = it },
                    text = { Text(listOf("Tâches", "Événements", "Capteurs")[it.ordinal]) },
                )
            }
        }
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(HaaSpacing.md),
            verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
        ) {
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            pending.forEach { Text("⏳ ${describe(it)} : pas encore envoyé", color = HaaTheme.colors.offline) }
            when (tab) {
                CreatorTab.TASKS -> {
                    Button(onClick = { editing = Editing("task", null) }, enabled = plan != null || keeper != null) {
                        Text("Ajouter une tâche")
                    }
                    if (tasks.isNotEmpty()) Text("Touchez une tâche pour la modifier ou la supprimer.")
                    tasks.forEach { task -> ItemCard(onClick = { editing = Editing("task", task) }) { TaskLines(task) } }
                }
                CreatorTab.EVENTS -> {
                    Button(onClick = { editing = Editing("event", null) }, enabled = plan != null || keeper != null) {
                        Text("Ajouter un événement")
                    }
                    events.forEach { event -> ItemCard(onClick = { editing = Editing("event", event) }) { EventLines(event) } }
                }
                CreatorTab.SENSORS -> {
                    Text("Présence vue par la box devant chaque tablette :")
                    tablets?.forEach {
                        Text(
                            "${it.label} — ${if (it.present) "quelqu'un est là" else "personne"}",
                            color = if (it.present) HaaTheme.colors.success else Color.Unspecified,
                        )
                    }
                    if (tablets?.isEmpty() == true) Text("Aucune tablette.")
                }
            }
        }
    }

    editing?.let { open ->
        val delete = open.item?.let { item ->
            {
                publish(
                    JSONObject().put("op", "delete").put("type", open.type)
                        .put("id", item.getString("id")).put("title", item.optString("title")),
                )
            }
        }
        val put = { item: JSONObject -> publish(JSONObject().put("op", "put").put("type", open.type).put("item", item)) }
        if (open.type == "task") {
            TaskEditor(open.item, media, api, onSave = put, onDelete = delete, onDismiss = { editing = null })
        } else {
            EventEditor(open.item, onSave = put, onDelete = delete, onDismiss = { editing = null })
        }
    }
}

/** The [type] items of [plan], with the [pending] changes applied over them as the box will. */
private fun itemsOf(plan: JSONObject?, type: String, pending: List<JSONObject>): List<JSONObject> {
    val array = plan?.optJSONArray(if (type == "task") "tasks" else "events")
    var items = array?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty()
    pending.filter { it.optString("type") == type }.forEach { change ->
        val item = change.optJSONObject("item")
        val id = item?.optString("id") ?: change.optString("id")
        val others = items.filter { it.optString("id") != id }
        items = when {
            item == null -> others
            others.size < items.size -> items.map { if (it.optString("id") == id) item else it }
            else -> items + item
        }
    }
    return items
}

/** Ce qu'une modification en attente fait, en une ligne. */
private fun describe(change: JSONObject): String {
    val what = if (change.optString("type") == "task") "la tâche" else "l'événement"
    val item = change.optJSONObject("item")
    return if (item != null) "Enregistrer $what « ${item.optString("title")} »"
    else "Supprimer $what « ${change.optString("title", change.optString("id"))} »"
}

@Composable
private fun ItemCard(onClick: () -> Unit, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(HaaSpacing.md), verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs)) { content() }
    }
}

internal val DAY_NAMES = listOf("lun", "mar", "mer", "jeu", "ven", "sam", "dim")

internal val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.FRENCH)

@Composable
private fun TaskLines(task: JSONObject) {
    val schedule = task.optJSONObject("schedule")
    val content = task.optJSONObject("content")
    Text(task.optString("title"), fontWeight = FontWeight.Bold)
    val time = schedule?.optString("time").orEmpty()
    val days = schedule?.optJSONArray("days")?.let { a -> List(a.length()) { a.getInt(it) } }.orEmpty().sorted()
    Text(
        when {
            schedule?.optString("type") == "once" ->
                "$time · le ${runCatching { LocalDate.parse(schedule.getString("date")).format(DATE_FORMAT) }.getOrDefault("?")}"
            days.size == 7 -> "$time · chaque jour"
            else -> "$time · " + days.joinToString(", ") { DAY_NAMES.getOrElse(it - 1) { "?" } }
        },
    )
    val kind = content?.optString("kind").orEmpty()
    val mediaId = content?.optString("mediaId")?.takeIf { it.isNotEmpty() && !content.isNull("mediaId") }
    val question = content?.optString("questionText")?.takeIf { it.isNotEmpty() && !content.isNull("questionText") }
    Text(listOfNotNull(KINDS[kind] ?: kind, mediaId?.let { "média $it" }).joinToString(" · "))
    question?.let { Text("Question : $it") }
}

@Composable
private fun EventLines(event: JSONObject) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(HaaSpacing.sm)) {
        Box(Modifier.size(16.dp).background(colorOf(event.optString("color")), CircleShape))
        Text(event.optString("title"), fontWeight = FontWeight.Bold)
    }
    val start = event.optString("start").takeIf { it.isNotEmpty() && !event.isNull("start") }
    val end = event.optString("end").takeIf { it.isNotEmpty() && !event.isNull("end") }
    val date = runCatching { LocalDate.parse(event.getString("date")).format(DATE_FORMAT) }.getOrDefault("?")
    Text(listOfNotNull(date, start?.let { s -> end?.let { "$s–$it" } ?: s }).joinToString(" · "))
    event.optString("note").takeIf { it.isNotEmpty() && !event.isNull("note") }?.let { Text(it) }
}

/** Les sortes de contenu d'une tâche, en mots. */
internal val KINDS = linkedMapOf("question" to "Question", "video" to "Vidéo", "audio" to "Audio")

/** "#RRGGBB" en couleur ; gris si elle ne se lit pas. */
internal fun colorOf(hex: String): Color =
    runCatching { Color(0xFF000000 or hex.removePrefix("#").toLong(16)) }.getOrDefault(Color.Gray)
