/*
 * Declares this tablet by running TabletSetup with the typed login, password and tablet name, then
 * reacting to its result. Everything is held in remembered Compose state. A Failed result sets the
 * error text. NeedsHousehold fills the household list, which replaces the login form and hides the
 * pairing button. Done calls onDone. Picking a household runs the same setup again with that
 * household's id, reusing the login and password still held in state. Both the system back gesture
 * and the top button leave through backToHome.
 */
package fr.alvoro.tablet

import androidx.activity.compose.BackHandler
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import fr.alvoro.core.HouseholdInfo
import fr.alvoro.core.OfflineLogins
import fr.alvoro.core.backToHome
import kotlinx.coroutines.launch

/**
 * Tablet setup screen: the principal account logs in once to declare the
 * tablet, then picks a household if it owns several. Pairing by code is
 * offered as an alternative while no household list is shown.
 */
@Composable
fun TabletSetupScreen(config: TabletConfig, onDone: () -> Unit) {
    val context = LocalContext.current
    // Remembered so recompositions reuse one OfflineLogins and one TabletSetup instead of building
    // new ones on every pass.
    val cache = remember { OfflineLogins(context) }
    val setup = remember { TabletSetup(config, cache) }
    val scope = rememberCoroutineScope()
    BackHandler { backToHome(context) }

    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Starts from config.label, so a stored name is prefilled. remember reads config only on the
    // first composition and keeps the user's edits after that.
    var label by remember { mutableStateOf(config.label) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var households by remember { mutableStateOf(emptyList<HouseholdInfo>()) }
    var pairing by remember { mutableStateOf(false) }

    if (pairing) {
        // The trailing lambda is how the pairing screen returns here, by clearing the flag. The
        // return stops the rest of this form from being composed on top of it.
        TabletPairingScreen(config, setup, onDone) { pairing = false }
        return
    }

    // Runs the setup with the entered credentials; household is null until one is picked.
    fun submit(household: String?) {
        // busy disables the submit and household buttons until the coroutine ends, so a second run
        // cannot start meanwhile. The old error is cleared first.
        busy = true
        error = null
        scope.launch {
            // The result picks the next state. For example, an account owning two houses gets
            // NeedsHousehold with two options, which draws two house buttons instead of the form.
            when (val result = setup.run("", login, password, label, household)) {
                SetupResult.Done -> onDone()
                is SetupResult.NeedsHousehold -> households = result.options
                is SetupResult.Failed -> error = result.message
            }
            // Reset after every outcome, Done included, once the when has run.
            busy = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(onClick = { backToHome(context) }) { Text("Retour") }
        Text("Configuration de la tablette", style = MaterialTheme.typography.headlineSmall)
        Text("Seul le compte principal de la maison (ou l'installateur) peut ajouter une tablette : connecte-toi une fois pour la déclarer.")

        if (households.isEmpty()) {
            Button(onClick = { pairing = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Appairer avec un code")
            }
        }

        if (households.isNotEmpty()) {
            Text("Pour quelle maison ?", style = MaterialTheme.typography.titleMedium)
            households.forEach { house ->
                Button(
                    onClick = { submit(house.id) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                ) { Text(house.name) }
            }
            // Emptying the list brings back the login form with the login and password still
            // filled in.
            OutlinedButton(onClick = { households = emptyList() }, modifier = Modifier.fillMaxWidth()) {
                Text("Retour")
            }
        } else {
            // Trimming on each change strips leading and trailing whitespace, so a space typed at
            // either end disappears at once.
            OutlinedTextField(
                value = login,
                onValueChange = { login = it.trim() },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Identifiant") },
                singleLine = true,
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Mot de passe") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            OutlinedTextField(
                value = label,
                onValueChange = { label = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nom de la tablette") },
                supportingText = { Text("Affiché dans la liste des appareils") },
                singleLine = true,
            )
            // Message from the last Failed result. It is drawn only while the login form is shown.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = { submit(null) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) {
                Text(if (busy) "Configuration…" else "Configurer cette tablette")
            }
        }
    }
}
