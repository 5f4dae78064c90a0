/*
 * The caregiver's settings (password change, push state, app update, sign-out) and the principal's
 * box screen (accept a reset, release the box, both with the account's password). Each action
 * reports through its callback: null on success, else the message shown.
 */
package fr.alvoro.aidant

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.alvoro.core.HaaSpacing
import fr.alvoro.core.PasswordChangeForm

/** Les réglages de l'aidant. */
@Composable
fun SettingsHost(session: AidantSession) {
    val pushOk by session.pushOk.collectAsStateWithLifecycle()
    // This can be null, and then the update button does nothing.
    val activity = LocalActivity.current
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // changed shows the success line. It is cleared when a new change starts, so an earlier
    // success is not shown during a new attempt.
    var changed by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Text(
            "Réglages de ${session.displayName}",
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.padding(start = HaaSpacing.xl, top = HaaSpacing.xl),
        )
        // The form gets busy and error from here and calls back with the old and new passwords.
        PasswordChangeForm(busy = busy, error = error) { old, new ->
            busy = true
            changed = false
            // The callback passes null on success; busy is released in both cases.
            session.changePasswordFromSettings(old, new) { failure ->
                busy = false
                error = failure
                // The error and the success line are never both set after a reply.
                changed = failure == null
            }
        }
        Column(
            modifier = Modifier.padding(horizontal = HaaSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(HaaSpacing.md),
        ) {
            if (changed) Text("Mot de passe changé.")
            Text(pushText(pushOk))
            // This uses the session's install, which by default hands the system installer's
            // intent to this activity.
            OutlinedButton(onClick = { activity?.let(session::installAppUpdate) }, modifier = Modifier.fillMaxWidth()) {
                Text("Mettre à jour l'application")
            }
            // Sign-out and back go straight to the session, with no confirmation.
            OutlinedButton(onClick = session::signOut, modifier = Modifier.fillMaxWidth()) { Text("Se déconnecter") }
            TextButton(onClick = session::closeSettings) { Text("Retour") }
        }
    }
}

/** Le boîtier du foyer : état, réinitialisation à accepter, libération. */
@Composable
fun MyBoxSection(session: AidantSession, onClose: () -> Unit) {
    // A null box means its state is unknown; that is shown as text, and the password field and
    // actions are hidden.
    val box by session.box.collectAsStateWithLifecycle()
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // done holds the success text of the last action and is cleared again when a later action
    // fails.
    var done by remember { mutableStateOf<String?>(null) }
    // The box is reloaded by the session after each action; this only reports the outcome.
    fun outcome(success: String): (String?) -> Unit = { failure ->
        busy = false
        error = failure
        done = if (failure == null) success else null
        if (failure == null) password = ""
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(HaaSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(HaaSpacing.md),
    ) {
        Text("Mon boîtier", style = MaterialTheme.typography.headlineSmall)
        val current = box
        Text(if (current == null) "État du boîtier inconnu." else "Boîtier : ${boxStateText(current.state)}")
        // In quarantine the box waits for the principal to accept its reset or to release it.
        if (current?.state == "quarantine") {
            Text(
                "Le boîtier a été réinitialisé. Accepte la réinitialisation pour qu'il reprenne son " +
                    "service, ou libère-le.",
            )
        }
        // The password field and the release button exist only for a known box that is not in
        // state "none".
        if (current != null && current.state != "none") {
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Ton mot de passe") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            // Accepting a reset is offered only in quarantine; release is offered in every known
            // state except "none".
            if (current.state == "quarantine") {
                // busy is set before the call, which disables both buttons until the outcome
                // callback clears it.
                Button(
                    onClick = {
                        busy = true
                        session.acceptBoxReset(password, outcome("Réinitialisation acceptée."))
                    },
                    enabled = !busy,
                ) {
                    Text("Accepter la réinitialisation")
                }
            }
            OutlinedButton(
                onClick = { busy = true; session.releaseBox(password, outcome("Boîtier libéré.")) },
                enabled = !busy,
            ) {
                Text("Libérer le boîtier")
            }
        }
        // After a failure only the error shows, because outcome also clears done.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        done?.let { Text(it) }
        // The close action comes from the caller rather than from session.closeMyBox, so each host
        // chooses where back leads.
        TextButton(onClick = onClose) { Text("Retour") }
    }
}
