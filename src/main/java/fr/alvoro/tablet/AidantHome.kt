/*
 * Shows the caregiver area as one screen that swaps content according to a remembered destination.
 * A session built from the context, view model, access rights, coroutine scope and two callbacks
 * (set destination, exit) is passed to most child screens, so they can navigate by changing the
 * destination. The session is rebuilt whenever the access rights change and refreshed each time a
 * new one appears. Every child screen that offers a way back returns to HOME.
 */
package fr.alvoro.tablet

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import fr.alvoro.aidant.CreatorHost
import fr.alvoro.aidant.HistoryScreen
import fr.alvoro.aidant.HomeScreen
import fr.alvoro.aidant.MediaHost
import fr.alvoro.aidant.MyBoxSection
import fr.alvoro.aidant.SettingsHost

@Composable
fun AidantHome(
    viewModel: TabletViewModel,
    access: MenuAccess,
    openCamera: Boolean = false,
    onExit: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Opening with the camera flag starts directly on TABLET, otherwise on HOME; since this state
    // has no key, the current destination is kept when access changes.
    var dest by remember { mutableStateOf(if (openCamera) AidantDest.TABLET else AidantDest.HOME) }
    // La session dépend des droits (clé = access) ; recréée si les droits changent.
    val session = remember(access) {
        // The setter lambda writes the observed state, so any navigation triggered by the session
        // recomposes this screen.
        TabletAidantSession(context, viewModel, access, scope, { dest = it }, onExit)
    }
    // Rafraîchit la session une fois celle-ci en place.
    LaunchedEffect(session) { session.refresh() }

    Box(Modifier.fillMaxSize().background(Color.White)) {
        when (dest) {
            AidantDest.HOME -> {
                // Le retour système est désactivé sur l'accueil aidant.
                // Ce gestionnaire actif l'absorbe sans rien faire (on sort par « Revenir au mode senior »).
                BackHandler(enabled = true) { }
                HomeScreen(session, footer = {
                    // Accès au mode Tablette et sortie du mode aidant.
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Button(onClick = { dest = AidantDest.TABLET },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)) {
                            Text("Mode tablette")
                        }
                        OutlinedButton(onClick = onExit,
                            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)) {
                            Text("Revenir au mode senior")
                        }
                    }
                })
            }
            // This branch gets the view model and rights rather than the session, and its closing
            // lambda returns to HOME.
            // The reason of an automatic return then shows on the home screen.
            AidantDest.CREATOR -> AidantSpace(viewModel, access, onExit) { reason ->
                session.showNotice(reason)
                dest = AidantDest.HOME
            }
            // En mode aidant, la section « Capteurs & actions » ouvre l'hôte
            // Créateur en mode configuration.
            AidantDest.SENSOR_ACTIONS -> CreatorHost(session, openActions = true)
            AidantDest.AGENDAS -> CreatorHost(session, openAgendas = true)
            AidantDest.MEDIA -> MediaHost(session)
            AidantDest.SETTINGS -> SettingsHost(session)
            AidantDest.MYBOX -> MyBoxSection(session) { dest = AidantDest.HOME }
            AidantDest.HISTORY -> HistoryScreen(session)
            // The caller's camera flag is forwarded unchanged, so it applies every time TABLET is
            // reached, not only on first opening.
            AidantDest.TABLET -> ConfigMenu(viewModel, access, openCamera) {
                dest = AidantDest.HOME
            }
        }
    }
}
