/*
 * Draws the in-call screen from three flows of AidantViewModel (session, status text and follow
 * info), collected with collectAsStateWithLifecycle so the screen recomposes when any of them
 * changes. A single lambda of action buttons is placed in the top-right row in landscape or in the
 * bottom row in portrait, so both orientations offer the same actions. A local flag opens a dialog
 * listing the tablets from the follow info. Picking a tablet calls chooseTablet, and the follow
 * note and resume button depend on the info's automatic and boxReachable flags.
 */
package fr.alvoro.aidant

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.alvoro.core.HaaSizes
import fr.alvoro.core.HaaSpacing
import fr.alvoro.core.HaaTheme
import fr.alvoro.core.VideoView

/**
 * Session en cours : la vidéo distante remplit tout l'écran et les commandes
 * sont des boutons ronds. En paysage, les boutons rejoignent la vue locale
 * dans une rangée en haut à droite ; en portrait, ils sont alignés en bas de
 * l'écran. Avec le suivi en cours, un bouton « Tablette » apparaît en plus et
 * ouvre le choix de la tablette. La ligne de statut annonce le suivi (et sa
 * suspension quand le boîtier ne répond plus, l'appel continuant seul).
 */
@Composable
private fun InCallScreen(viewModel: AidantViewModel, label: String) {
    val session by viewModel.session.collectAsStateWithLifecycle()
    val status by viewModel.callStatus.collectAsStateWithLifecycle()
    val follow by viewModel.follow.collectAsStateWithLifecycle()
    // True only from a tap on the Tablette button until a choice or a dismissal. The dialog also
    // needs follow to be non-null before it shows.
    var choosing by remember { mutableStateOf(false) }

    // Copying the delegated state into a local val lets the null checks below smart-cast it. The
    // camera lambda also captures the session of this composition.
    val current = session
    val colors = HaaTheme.colors
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Secondary buttons use the background colour at 60% opacity so they stay visible over the
    // video while differing from the yes/no colours.
    val secondary = colors.kioskBackground.copy(alpha = 0.6f)

    // Each layout branch calls this lambda exactly once, so the buttons never appear twice. The
    // Tablette button, when present, always comes first and Raccrocher always comes last.
    val actions: @Composable () -> Unit = {
        val small = HaaSizes.callActionButton
        if (follow != null) {
            // Shown only while follow info exists, since the dialog lists tablets from that info.
            CallButton("\uD83D\uDCCD", "Tablette", colors.kioskYes, small, colors.kioskText, { choosing = true })
        }
        CallButton("\uD83C\uDFA5", "Relancer", secondary, small, colors.kioskText, { viewModel.restartCamera() })
        CallButton("\uD83D\uDD04", "Caméra", secondary, small, colors.kioskText, { current?.switchCamera() })
        CallButton(
            "\uD83D\uDCDE",
            "Raccrocher",
            colors.kioskNo,
            if (landscape) small else HaaSizes.roundButton,
            colors.kioskText,
            { viewModel.hangUp() },
        )
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.kioskBackground),
    ) {
        // With no session, no video is drawn but the actions still show: through the branch below
        // in landscape, or through the bottom row in portrait.
        if (current != null) {
            val state by current.state.collectAsStateWithLifecycle()
            val front by current.frontCamera.collectAsStateWithLifecycle()
            // The remote video is the first child of the Box, so every later child is drawn over
            // it.
            VideoView(current.room, state.remoteVideo, Modifier.fillMaxSize())

            val selfModifier = if (landscape) {
                Modifier.size(HaaSizes.selfViewLandscapeWidth, HaaSizes.selfViewLandscapeHeight)
            } else {
                Modifier.size(HaaSizes.selfViewWidth, HaaSizes.selfViewHeight)
            }
            if (landscape) {
                Row(
                    modifier = Modifier.align(Alignment.TopEnd).padding(HaaSpacing.lg),
                    horizontalArrangement = Arrangement.spacedBy(HaaSpacing.md),
                    verticalAlignment = Alignment.Top,
                ) {
                    actions()
                    // Placed after the actions, the local preview ends up at the far right of the
                    // row.
                    VideoView(current.room, state.localVideo, selfModifier, front)
                }
            } else {
                // In portrait the preview sits alone in the top-right corner, because the buttons
                // move to the bottom row.
                VideoView(
                    current.room,
                    state.localVideo,
                    Modifier.align(Alignment.TopEnd).padding(HaaSpacing.lg).then(selfModifier),
                    front,
                )
            }
        } else if (landscape) {
            Row(
                modifier = Modifier.align(Alignment.TopEnd).padding(HaaSpacing.lg),
                horizontalArrangement = Arrangement.spacedBy(HaaSpacing.md),
            ) {
                actions()
            }
        }

        // Declared after the video, so the label, status and follow note are drawn over it.
        Column(modifier = Modifier.align(Alignment.TopStart).padding(HaaSpacing.lg)) {
            Text(label, color = colors.kioskText, style = MaterialTheme.typography.titleLarge)
            Text(
                status,
                color = colors.kioskText.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // A manual choice is checked first, so it hides an unreachable box: with
            // automatic=false and boxReachable=false, the manual-choice note is the one shown.
            follow?.let { info ->
                val note = if (!info.automatic) {
                    "\uD83D\uDCCD Suivi automatique suspendu : tu as choisi la tablette"
                } else if (!info.boxReachable) {
                    "\uD83D\uDCCD Boîtier injoignable : le suivi est suspendu, l'appel continue"
                } else {
                    "\uD83D\uDCCD L'appel suit la personne"
                }
                Text(
                    note,
                    color = colors.kioskText.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall,
                )
                info.message?.let {
                    Text(it, color = colors.kioskText, style = MaterialTheme.typography.bodySmall)
                }
                // The resume action is offered only while follow is manual, which matches the
                // first case of the note above.
                if (!info.automatic) {
                    TextButton(onClick = { viewModel.resumeFollow() }) {
                        Text("Réactiver le suivi")
                    }
                }
            }
        }

        // In portrait the bottom row is shown whether or not a session exists.
        if (!landscape) {
            Row(
                modifier = Modifier.align(Alignment.BottomCenter).padding(HaaSpacing.xl),
                horizontalArrangement = Arrangement.spacedBy(HaaSpacing.lg),
                verticalAlignment = Alignment.Bottom,
            ) {
                actions()
            }
        }
    }

    // If follow turns null while the dialog is open, the dialog disappears but choosing stays
    // true, so it reappears once follow info returns.
    val choices = follow
    if (choosing && choices != null) {
        // The confirm slot is left empty because tapping a tablet row makes the choice. Annuler
        // and tapping outside both just clear choosing.
        AlertDialog(
            onDismissRequest = { choosing = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { choosing = false }) {
                    Text("Annuler")
                }
            },
            title = { Text("Choisir la tablette") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs)) {
                    Text(
                        "Le suivi automatique est suspendu tant que tu ne le réactives pas.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    choices.tablets.forEach { tablet ->
                        val here = tablet.id == choices.currentTabletId
                        // choosing is cleared before chooseTablet is called, so the dialog closes
                        // on the next recomposition whatever the view model does next.
                        TextButton(onClick = {
                            choosing = false
                            viewModel.chooseTablet(tablet)
                        }) {
                            // La tablette actuellement suivie est mise en évidence.
                            Text(
                                text = tablet.displayName,
                                fontWeight = if (here) FontWeight.Bold else FontWeight.Normal,
                            )
                        }
                    }
                }
            },
        )
    }
}
