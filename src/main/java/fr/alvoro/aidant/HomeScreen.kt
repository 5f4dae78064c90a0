/*
 * The caregiver's home: the household's tablets, alerts, box, password and maintenance requests,
 * colleagues, the server's state, and the way into each area, all read from an AidantSession's
 * flows. The principal account also adds a tablet here, by the code that its pairing screen shows.
 * The host (phone or tablet) may add its own buttons at the bottom.
 */
package fr.alvoro.aidant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.alvoro.core.ApiException
import fr.alvoro.core.HaaSpacing
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/** L'accueil de l'aidant ; [footer] est ajouté en bas par l'hôte. */
@Composable
fun HomeScreen(session: AidantSession, footer: @Composable () -> Unit = {}) {
    // Each flow is collected with the lifecycle, so collection stops while the screen is not at
    // least started. Hosts that keep the interface defaults get the constant flows: no outage, not
    // connecting, no maintenance and no waiting room.
    val tablets by session.tablets.collectAsStateWithLifecycle()
    val alerts by session.alerts.collectAsStateWithLifecycle()
    val outage by session.boxOutage.collectAsStateWithLifecycle()
    val box by session.box.collectAsStateWithLifecycle()
    val aidants by session.aidants.collectAsStateWithLifecycle()
    val notice by session.notice.collectAsStateWithLifecycle()
    val connecting by session.connecting.collectAsStateWithLifecycle()
    val serverError by session.serverError.collectAsStateWithLifecycle()
    val passwordRequests by session.passwordRequests.collectAsStateWithLifecycle()
    val maintenance by session.maintenance.collectAsStateWithLifecycle()
    val pushOk by session.pushOk.collectAsStateWithLifecycle()
    val waitingRoom by session.waitingRoom.collectAsStateWithLifecycle()
    // This is false when there is no account; otherwise the role must equal "principal" exactly.
    // It gates the tablet pairing and the "Mon boîtier" area.
    val principal = session.account?.role == "principal"

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(HaaSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm),
    ) {
        Text("Bonjour ${session.displayName}", style = MaterialTheme.typography.headlineSmall)
        // The status lines come first, in a fixed order: connecting, server error, notice, push
        // state, box outage, box state.
        if (connecting) Text("Connexion au serveur…")
        serverError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        notice?.let { Text(it) }
        Text(pushText(pushOk), style = MaterialTheme.typography.bodySmall)
        outage?.let {
            // The outage start time is shown in the device's short date-time format.
            Text("⚠ Boîtier injoignable depuis ${timeText(it.since)}", color = MaterialTheme.colorScheme.error)
        }
        box?.let { Text("Boîtier : ${boxStateText(it.state)}") }
        // The number of password requests is shown only when it is above 0.
        if (passwordRequests > 0) Text("Demandes de nouveau mot de passe : $passwordRequests")

        SectionTitle("Alertes")
        if (alerts.isEmpty()) Text("Aucune alerte.")
        alerts.forEach { alert ->
            Text(alert.label, style = MaterialTheme.typography.titleSmall)
            alert.detail?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            Row {
                TextButton(onClick = { session.dismissAlert(alert) }) { Text("Écarter") }
                // An alert tied to a tablet can offer a call, but only on hosts that support
                // calls.
                val room = alert.room
                if (room != null && session.supportsCalls) {
                    TextButton(onClick = {
                        session.callTablet(tablets.firstOrNull { it.id == room } ?: TabletEntry(room, "la tablette"))
                    }) { Text("Appeler la tablette") }
                }
            }
        }

        SectionTitle("Tablettes")
        tablets.forEach { tablet ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(tablet.label, style = MaterialTheme.typography.titleSmall)
                    // online has three states: null, which means unknown, gets its own wording.
                    val online = when (tablet.online) {
                        true -> "en ligne"
                        false -> "hors ligne"
                        null -> "état inconnu"
                    }
                    // For example, an online tablet with someone present reads "en ligne ·
                    // quelqu'un est là".
                    val state = if (tablet.present) "$online · quelqu'un est là" else online
                    Text(state, style = MaterialTheme.typography.bodySmall)
                }
                if (session.supportsCalls) {
                    Button(onClick = { session.callTablet(tablet) }) { Text("Appeler ${tablet.label}") }
                }
            }
        }
        // Only the principal account can pair a new tablet from here.
        if (principal) AddTablet(session)

        // The section draws nothing at all when there is no request, session or blocked installer.
        MaintenanceSection(session, maintenance)

        SectionTitle("Collègues")
        // Your own account is removed from the waiting room, and a null room counts as empty. The
        // line appears only when someone else is waiting.
        val waiting = waitingRoom?.waiting.orEmpty().filterNot { it.id == session.account?.id }
        if (waiting.isNotEmpty()) Text("En salle d'attente : ${waiting.joinToString { it.displayName }}")
        aidants.forEach { aidant ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(aidant.displayName, modifier = Modifier.weight(1f))
                if (session.supportsCalls) {
                    OutlinedButton(onClick = { session.callAidant(aidant) }) { Text("Appeler ${aidant.displayName}") }
                }
            }
        }

        SectionTitle("Rubriques")
        // Each area button asks the session whether that area is unavailable. If it is, the button
        // is disabled and the reason is shown under it.
        AreaButton(session, HomeArea.TASKS, "Créateur", session::openCreator)
        AreaButton(session, HomeArea.AGENDAS, "Agendas", session::openAgendas)
        AreaButton(session, HomeArea.SENSOR_ACTIONS, "Capteurs & actions", session::openSensorActions)
        AreaButton(session, HomeArea.MEDIA, "Médias", session::openMedia)
        AreaButton(session, HomeArea.HISTORY, "Historique", session::openHistory)
        AreaButton(session, HomeArea.SETTINGS, "Réglages", session::openSettings)
        if (principal) AreaButton(session, HomeArea.MY_BOX, "Mon boîtier", session::openMyBox)
        // The host's footer always comes last, below the area buttons.
        footer()
    }
}

/** « Ajouter une tablette » : le code affiché par la tablette approuve son jumelage. */
@Composable
private fun AddTablet(session: AidantSession) {
    // The scope is tied to this composition, so leaving the home screen cancels a pairing request
    // still in flight.
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<String?>(null) }
    OutlinedTextField(
        value = code,
        onValueChange = { code = it },
        label = { Text("Code affiché par la tablette") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    // The button is enabled only for a non-blank code, and the code is trimmed before it is sent.
    Button(onClick = {
        scope.launch {
            result = try {
                // The field is cleared and the data refreshed only after approval succeeds; on
                // failure the typed code stays for correction.
                val tablet = session.serverApi().approvePairing(code.trim())
                code = ""
                session.refresh()
                "Tablette « ${tablet.label} » ajoutée."
            } catch (e: ApiException) {
                // Only ApiException is turned into a message. One without a message sets the
                // result to null, and then nothing is shown.
                e.message
            }
        }
    }, enabled = code.isNotBlank()) { Text("Ajouter une tablette") }
    result?.let { Text(it) }
}

/** Les interventions : demandes à accorder ou refuser, session en cours, installateurs bloqués. */
@Composable
private fun MaintenanceSection(session: AidantSession, state: MaintenanceState) {
    // This value is remembered before the early return and is shared by every pending request's
    // checkbox. It starts ticked, and the same value is sent with whichever request is granted.
    var suspendAlerts by remember { mutableStateOf(true) }
    if (state.pending.isEmpty() && state.granted == null && state.active == null && state.blocked.isEmpty()) return
    SectionTitle("Interventions")
    state.pending.forEach { request ->
        Text("${request.installer} demande à intervenir : ${request.reason}")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = suspendAlerts, onCheckedChange = { suspendAlerts = it })
            Text("Suspendre les alertes pendant l'intervention", style = MaterialTheme.typography.bodySmall)
        }
        Row {
            // Plain refusal passes false and "Refuser et bloquer" passes true; the blocked
            // installer then appears in the list below.
            Button(onClick = { session.grantMaintenance(request.id, suspendAlerts) }) { Text("Accorder") }
            TextButton(onClick = { session.refuseMaintenance(request.id, false) }) { Text("Refuser") }
            TextButton(onClick = { session.refuseMaintenance(request.id, true) }) { Text("Refuser et bloquer") }
        }
    }
    // A granted session takes precedence over the active one when both exist.
    val running = state.granted ?: state.active
    running?.let { current ->
        Text("Intervention en cours : ${current.installer}")
        // The end button is offered only for a granted session, not for one that is merely active.
        if (state.granted != null) {
            OutlinedButton(onClick = { session.endMaintenance(current.id) }) { Text("Terminer l'intervention") }
        }
    }
    state.blocked.forEach { installer ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${installer.displayName} est bloqué", modifier = Modifier.weight(1f))
            // Unblocking sends the installer's id, not their display name.
            TextButton(onClick = { session.unblockInstaller(installer.id) }) { Text("Débloquer") }
        }
    }
}

/**
 * The reason is asked again on every recomposition, so the button follows the host's current
 * state.
 */
@Composable
private fun AreaButton(session: AidantSession, area: HomeArea, label: String, open: () -> Unit) {
    val reason = session.unavailableReason(area)
    OutlinedButton(onClick = open, enabled = reason == null, modifier = Modifier.fillMaxWidth()) { Text(label) }
    reason?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = HaaSpacing.md))
}

/** L'état du boîtier, en mots. */
internal fun boxStateText(state: String): String = when (state) {
    "online" -> "en service"
    "offline" -> "hors ligne"
    "quarantine" -> "réinitialisé, en attente de ton accord"
    "none" -> "aucun boîtier"
    else -> state
}

/**
 * null means push has not been checked yet, and it gets its own wording instead of being shown as
 * unavailable.
 */
internal fun pushText(ok: Boolean?): String = when (ok) {
    true -> "Notifications activées"
    false -> "Notifications indisponibles sur ce téléphone"
    null -> "Notifications : vérification…"
}

/**
 * The time is in epoch milliseconds and is formatted in the device's locale and time zone, short
 * date and short time.
 */
internal fun timeText(ms: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(ms))
