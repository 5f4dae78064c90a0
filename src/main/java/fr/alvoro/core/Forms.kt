/*
 * The account forms that the caregiver app and the tablet share: sign-in, invitation, password
 * change, and a dialog that shows one message. Each form keeps what is typed in its own state and
 * hands it over, as typed, to its callback; busy disables the main button and error is shown
 * under the fields.
 */
package fr.alvoro.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.input.VisualTransformation

/** Connexion : serveur (si l'app ne le connaît pas), identifiant et mot de passe. */
@Composable
fun CredentialsForm(
    title: String,
    subtitle: String,
    needsServerUrl: Boolean,
    initialServerUrl: String,
    initialLogin: String,
    busy: Boolean,
    error: String?,
    onClose: (() -> Unit)? = null,
    onInvitation: (() -> Unit)? = null,
    onForgotPassword: ((server: String, login: String) -> Unit)? = null,
    onLogin: (server: String, login: String, password: String) -> Unit,
) {
    // `remember` has no key, so the initial server and login are read only on first composition.
    // Later changes to `initialServerUrl` or `initialLogin` do not refill fields that are already
    // shown.
    var server by remember { mutableStateOf(initialServerUrl) }
    var login by remember { mutableStateOf(initialLogin) }
    // The password is never prefilled and always starts empty.
    var password by remember { mutableStateOf("") }
    FormColumn {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        Text(subtitle, style = MaterialTheme.typography.bodyLarge)
        // When `needsServerUrl` is false, the field is hidden but `server` still holds
        // `initialServerUrl`, and that value goes to `onLogin` and to `onForgotPassword`.
        if (needsServerUrl) Field("Adresse du serveur", server) { server = it }
        Field("Identifiant", login) { login = it }
        Field("Mot de passe", password, secret = true) { password = it }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Only the label changes while busy. The callback receives the three current field values,
        // with no trimming or empty check here.
        MainButton(if (busy) "Connexion…" else "Se connecter", busy) { onLogin(server, login, password) }
        // The forgot-password link appears only when a callback is given. It passes the server and
        // login, never the password.
        onForgotPassword?.let { forgot -> TextButton(onClick = { forgot(server, login) }) { Text("Mot de passe oublié") } }
        // The optional links are drawn in a fixed order below the main button, each only when its
        // callback is non-null.
        onInvitation?.let { TextButton(onClick = it) { Text("J'ai un code d'invitation") } }
        onClose?.let { TextButton(onClick = it) { Text("Fermer") } }
    }
}

/** Activation d'un compte invité. */
@Composable
fun InvitationForm(
    needsServerUrl: Boolean,
    initialServerUrl: String,
    busy: Boolean,
    error: String?,
    onClose: () -> Unit,
    onActivate: (server: String, code: String, login: String, displayName: String, password: String, email: String) -> Unit,
) {
    // As in the sign-in form, only the server starts from a given value. Every other field starts
    // empty and is never reset by new parameters.
    var server by remember { mutableStateOf(initialServerUrl) }
    var code by remember { mutableStateOf("") }
    var login by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    FormColumn {
        Text("Activer une invitation", style = MaterialTheme.typography.headlineSmall)
        if (needsServerUrl) Field("Adresse du serveur", server) { server = it }
        Field("Code d'invitation", code) { code = it }
        Field("Identifiant", login) { login = it }
        Field("Nom affiché", displayName) { displayName = it }
        Field("Mot de passe", password, secret = true) { password = it }
        Field("E-mail", email) { email = it }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The callback passes displayName before password, while `ApiClient.activateInvitation`
        // takes password before displayName. Callers must map the values by name, not by position.
        MainButton("Activer", busy) { onActivate(server, code, login, displayName, password, email) }
        // Unlike the main button, Retour ignores `busy` and stays usable during a request.
        TextButton(onClick = onClose) { Text("Retour") }
    }
}

/** Changement de mot de passe (imposé à la première connexion, ou choisi). */
@Composable
fun PasswordChangeForm(busy: Boolean, error: String?, onSubmit: (old: String, new: String) -> Unit) {
    // Neither field is prefilled. This form does not require the new password to differ from the
    // old one, and there is no confirmation field.
    var old by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    FormColumn {
        Text("Choisis un nouveau mot de passe", style = MaterialTheme.typography.headlineSmall)
        Field("Mot de passe actuel", old, secret = true) { old = it }
        Field("Nouveau mot de passe", new, secret = true) { new = it }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        MainButton("Changer le mot de passe", busy) { onSubmit(old, new) }
    }
}

/**
 * Both the OK button and any outside dismissal call `onDismiss`. The caller must clear whatever
 * state shows the dialog, or it stays on screen.
 */
@Composable
fun InfoDialog(title: String, message: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
        title = { Text(title) },
        text = { Text(message) },
    )
}

@Composable
private fun FormColumn(content: @Composable () -> Unit) {
    // All three forms share this padding and even spacing, so their layouts stay alike.
    Column(
        modifier = Modifier.fillMaxWidth().padding(HaaSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(HaaSpacing.md),
    ) { content() }
}

@Composable
private fun Field(label: String, value: String, secret: Boolean = false, onChange: (String) -> Unit) {
    // With `singleLine`, the field stays one line high. With `secret`, only the display is masked,
    // and `onChange` still gets the plain text.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun MainButton(text: String, busy: Boolean, onClick: () -> Unit) {
    // The minimum height keeps the main button at least `HaaSizes.touch` tall, whatever its label.
    Button(onClick = onClick, enabled = !busy, modifier = Modifier.fillMaxWidth().heightIn(min = HaaSizes.touch)) {
        Text(text)
    }
}
