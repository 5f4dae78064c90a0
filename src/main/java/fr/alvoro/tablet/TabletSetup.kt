/*
 * Pairs this tablet with a server and finds the local box, returning a SetupResult for every
 * expected failure instead of throwing. run checks its inputs before any network call, then picks
 * a server, logs in, resolves a household from the account's role, locates the box, registers the
 * tablet and only then writes config and the offline login cache. completePairing skips the login
 * and reuses locateBox with a token it already holds. Config is written only at the very end, so
 * an attempt that fails partway leaves it unchanged.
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
import fr.alvoro.core.ApiClient
import fr.alvoro.core.ApiException
import fr.alvoro.core.BoxAddress
import fr.alvoro.core.HouseholdInfo
import fr.alvoro.core.Ids
import fr.alvoro.core.OfflineLogins
import fr.alvoro.core.PairingPoll
import fr.alvoro.core.backToHome
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * La séquence d'appairage d'une tablette, plus la localisation du boîtier.
 */
class TabletSetup(private val config: TabletConfig, private val cache: OfflineLogins) {

    /**
     * Appairage par identifiant et mot de passe ; l'adresse du boîtier peut être saisie à la
     * main ou laissée vide.
     */
    suspend fun run(
        boxRaw: String,
        login: String,
        password: String,
        label: String,
        householdId: String?,
    ): SetupResult {
        // The room label is validated after trimming.
        val room = label.trim()
        if (!Ids.isValidLabel(room)) return SetupResult.Failed("Pièce : 1 à 40 caractères.")

        val typedBox = BoxAddress.fromInput(boxRaw)
        // A blank box field means the box address is unknown and is allowed. Only non-blank text
        // that does not parse is rejected.
        if (boxRaw.isNotBlank() && typedBox == null)
            return SetupResult.Failed("Adresse IP invalide. Exemple : 192.168.1.42")

        val knownServer = Ids.normalizeServerUrl(config.serverUrl)
        // At least one server source is required. This check is what lets the else branch below
        // use knownServer!! without it being null.
        if (typedBox == null && knownServer == null)
            return SetupResult.Failed(
                "Cette version de l'app ne connaît pas l'adresse du serveur : " +
                    "installe la version fournie par ton installateur.")

        // The password is tested with isEmpty and is never trimmed, so a password made only of
        // spaces is sent as typed. The login is trimmed before use.
        if (login.isBlank() || password.isEmpty())
            return SetupResult.Failed("Identifiant et mot de passe requis")

        // Quel serveur utiliser ? Celui qu'annonce le boîtier si son adresse est saisie,
        // sinon celui de la configuration.
        val server: String
        if (typedBox != null) {
            val info = try {
                BoxClient(typedBox).info()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return SetupResult.Failed(
                    "Le boîtier ne répond pas à cette adresse. Vérifie l'adresse IP et " +
                        "que la tablette est sur le même réseau.")
            }
            val announced = info.serverUrl
            if (announced.isNullOrBlank()) return SetupResult.Failed(
                "Le boîtier n'annonce aucune adresse de serveur. Il faut renseigner SERVER_URL " +
                    "dans son fichier .env, puis le redémarrer.")
            // A null result from normalizeServerUrl means the announced URL is unusable.
            server = Ids.normalizeServerUrl(announced)
                ?: return SetupResult.Failed(
                    "Le boîtier annonce une adresse de serveur inutilisable ($announced). Il faut " +
                        "une adresse publique en https:// dans SERVER_URL (jamais 127.0.0.1), " +
                        "puis redémarrer le boîtier.")
        } else {
            // This cannot be null here because of the check on knownServer and typedBox above.
            server = knownServer!!
        }

        return try {
            val anon = ApiClient(server, null)
            // The client has no bearer token because it is used only to log in. Later calls go
            // through api, which carries the session token.
            val session = anon.login(login.trim(), password)
            val account = session.account
            val api = ApiClient(server, bearer = session.token)

            // For an installer with no householdId, zero households fails, one is picked
            // automatically, and several return NeedsHousehold so the caller can call run again
            // with a chosen id. Other roles need the "settings" permission and pass householdId
            // through, possibly null.
            val hid = when (account.role) {
                "admin" -> return SetupResult.Failed(
                    "L'admin du serveur n'a pas accès aux maisons.")
                "installer" -> householdId ?: run {
                    val choices = api.installerHouseholds()
                    when (choices.size) {
                        0 -> return SetupResult.Failed(
                            "Aucune maison n'est accessible à cet installateur.")
                        1 -> choices.first().id
                        else -> return SetupResult.NeedsHousehold(choices)
                    }
                }
                else -> {
                    if (!account.has("settings")) return SetupResult.Failed(
                        "Seul le compte principal de la maison (ou un compte autorisé à " +
                            "modifier les réglages) peut ajouter une tablette.")
                    householdId
                }
            }

            // Où joindre le boîtier : l'adresse tapée à la main, sinon celle que le serveur
            // connaît.
            val boxUrl = typedBox ?: when (val located = locateBox(api, hid)) {
                is Located.Found -> located.url
                is Located.Failed -> return SetupResult.Failed(located.message)
            }

            // The tablet is registered only after the box has been found, so an unreachable box
            // never leads to a token being issued.
            val token = api.registerTablet(config.tabletId, room, hid)
            config.apply(label = room, serverUrl = server, tabletToken = token, boxUrl = boxUrl)
            // The trimmed login and the raw password are cached only after a successful pairing.
            cache.put(login.trim(), password, account)
            SetupResult.Done
        } catch (error: ApiException) {
            // Only ApiException is mapped to a failure. Any other exception propagates to the
            // caller.
            SetupResult.Failed(error.message ?: "")
        }
    }

    /**
     * Deuxième phase du jumelage : le serveur vient de donner les identifiants de cette tablette.
     * Reste à savoir où joindre le boîtier, que le serveur indique.
     */
    suspend fun completePairing(server: String, approved: PairingPoll.Approved): SetupResult {
        val api = ApiClient(server, bearer = approved.tabletToken)
        return try {
            // The household is null because the approved tablet token alone identifies the tablet.
            when (val located = locateBox(api, null)) {
                is Located.Found -> {
                    config.apply(
                        label = approved.label,
                        serverUrl = server,
                        tabletToken = approved.tabletToken,
                        boxUrl = located.url,
                    )
                    SetupResult.Done
                }
                is Located.Failed -> SetupResult.Failed(located.message)
            }
        } catch (error: ApiException) {
            SetupResult.Failed(error.message ?: "")
        }
    }

    /**
     * Keeps the outcome of locateBox private. Each caller maps Failed onto its own
     * SetupResult.Failed.
     */
    private sealed interface Located {
        data class Found(val url: String) : Located
        data class Failed(val message: String) : Located
    }

    /**
     * Demande l'adresse du boîtier au serveur, et vérifie qu'elle répond depuis ce réseau-ci.
     */
    private suspend fun locateBox(api: ApiClient, household: String?): Located {
        val localUrl = try {
            api.boxLocalUrl(household)
        } catch (error: ApiException) {
            return Located.Failed(error.message ?: "")
        }
        // A null URL means the server has no address for the box yet, which is different from an
        // API error.
        if (localUrl == null) return Located.Failed(
            "Le serveur ne connaît pas encore l'adresse du boîtier (il doit être allumé et " +
                "en ligne depuis quelques minutes). Réessaie dans quelques minutes.")
        try {
            // The response is discarded. The call only proves that the box answers from this
            // network.
            BoxClient(localUrl).info()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Located.Failed(
                "Le serveur indique le boîtier à ${BoxAddress.display(localUrl)}, mais il ne " +
                    "répond pas depuis cette tablette. Vérifie qu'elle est sur le même " +
                    "réseau que le boîtier.")
        }
        return Located.Found(localUrl)
    }
}

/*
 * Declares this tablet by running TabletSetup with the typed login, password and tablet name, then
 * reacting to its result. Everything is held in remembered Compose state. A Failed result sets the
 * error text. NeedsHousehold fills the household list, which replaces the login form and hides the
 * pairing button. Done calls onDone. Picking a household runs the same setup again with that
 * household's id, reusing the login and password still held in state. Both the system back gesture
 * and the top button leave through backToHome.
 */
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
            // A failure after a household was chosen is shown here, under its buttons.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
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
            // Message from the last Failed result, while the login form is shown.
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
