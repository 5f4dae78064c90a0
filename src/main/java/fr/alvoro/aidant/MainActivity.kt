/*
 * Shows one screen at a time for the current state of AidantViewModel and passes user actions back
 * to the view model's methods. The ui, busy and formError flows are collected in a lifecycle-aware
 * way, and each new value recomposes the screen. The login, invitation and password-change forms
 * all read the same busy and formError values, which only works because just one form is on screen
 * at a time. Back-key handling depends on the state: during a call it hangs up, and on the box and
 * interrupted screens it closes them.
 * MainActivity hosts it and hands over what comes from Android: notification intents, foreground
 * state and runtime permissions.
 */
package fr.alvoro.aidant

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.alvoro.core.AppPrefs
import fr.alvoro.core.AppRole
import fr.alvoro.core.CredentialsForm
import fr.alvoro.core.HaaSizes
import fr.alvoro.core.HaaSpacing
import fr.alvoro.core.HaaTheme
import fr.alvoro.core.InfoDialog
import fr.alvoro.core.InvitationForm
import fr.alvoro.core.PasswordChangeForm
import fr.alvoro.core.VideoView
import fr.alvoro.core.backToHome

/**
 * L'application aidant : héberge [AidantRoot] et lui relaie ce qui vient d'Android, les intents
 * des notifications (appel entrant, appel d'une tablette), le premier plan et les autorisations.
 */
class MainActivity : ComponentActivity() {
    private val viewModel: AidantViewModel by viewModels()

    // The answer is not awaited: each feature asks Android again when it needs the right.
    private val permissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.handleIntent(intent)
        setContent { MaterialTheme { AidantRoot(viewModel, ::onSignedIn) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        viewModel.handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        viewModel.setForeground(true)
        viewModel.onAppResumed()
        viewModel.refreshWhenResumed()
    }

    override fun onPause() {
        viewModel.onAppPaused()
        viewModel.setForeground(false)
        super.onPause()
    }

    /**
     * Home shown: « le choix est gardé une fois connecté », and the rights that calls and
     * notifications need are asked for.
     */
    private fun onSignedIn() {
        AppPrefs(this).role = AppRole.AIDANT
        val wanted = listOfNotNull(
            Manifest.permission.POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= 33 },
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
        )
        val missing = wanted.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) permissions.launch(missing.toTypedArray())
    }
}

// Chooses the screen that matches the current UI state.
@Composable
private fun AidantRoot(viewModel: AidantViewModel, onSignedIn: () -> Unit) {
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val formError by viewModel.formError.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Back hangs up while a call is in progress.
    BackHandler(enabled = ui is Ui.InCall) { viewModel.hangUp() }

    // Keyed on whether Home is shown, so onSignedIn runs each time Home
    // becomes the current screen.
    LaunchedEffect(ui == Ui.Home) {
        if (ui == Ui.Home) onSignedIn()
    }

    // Binding ui to the local current lets Kotlin smart-cast it in the is-branches, which a
    // delegated property cannot do, so current.from and current.label can be read.
    when (val current = ui) {
        Ui.Login -> {
            Column(modifier = Modifier.fillMaxSize().padding(top = HaaSpacing.xl * 2)) {
                CredentialsForm(
                    title = "Home Autonomy Assistant",
                    subtitle = "Connecte-toi à ta maison",
                    needsServerUrl = viewModel.prefs.serverUrl.isEmpty(),
                    initialServerUrl = viewModel.prefs.serverUrl,
                    initialLogin = viewModel.prefs.lastLogin,
                    busy = busy,
                    error = formError,
                    // Leaves to the launcher home without signing in.
                    onClose = { backToHome(context) },
                    onInvitation = viewModel::openInvitation,
                    onForgotPassword = viewModel::forgotPassword,
                    onLogin = viewModel::login
                )

                // Message produced by the "forgot password" request, shown
                // until the user dismisses it.
                val forgot by viewModel.forgotMessage.collectAsStateWithLifecycle()
                // A null message shows no dialog. clearForgotMessage clears the message, so the
                // dialog goes away.
                forgot?.let {
                    InfoDialog(
                        title = "Mot de passe oublié",
                        message = it,
                        onDismiss = viewModel::clearForgotMessage
                    )
                }
            }
        }
        Ui.Invitation -> {
            // Scrollable so the whole invitation form stays reachable.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = HaaSpacing.xl)
                    .verticalScroll(rememberScrollState())
            ) {
                InvitationForm(
                    needsServerUrl = viewModel.prefs.serverUrl.isEmpty(),
                    initialServerUrl = viewModel.prefs.serverUrl,
                    busy = busy,
                    error = formError,
                    onClose = viewModel::closeInvitation,
                    onActivate = viewModel::activateInvitation
                )
            }
        }
        Ui.ChangePassword -> {
            Column(modifier = Modifier.fillMaxSize().padding(top = HaaSpacing.xl * 2)) {
                PasswordChangeForm(
                    busy = busy,
                    error = formError,
                    onSubmit = viewModel::changePassword
                )
            }
        }
        Ui.Home -> HomeScreen(viewModel)
        Ui.Creator -> CreatorHost(viewModel)
        // Agendas and SensorActions reuse CreatorHost, and a flag makes it open straight on that
        // section.
        Ui.Agendas -> CreatorHost(viewModel, openAgendas = true)
        Ui.SensorActions -> CreatorHost(viewModel, openActions = true)
        Ui.Media -> MediaHost(viewModel)
        Ui.Settings -> SettingsHost(viewModel)
        Ui.History -> HistoryScreen(viewModel)
        Ui.MyBox -> {
            // This BackHandler sits inside the MyBox branch, so it is active only while that
            // screen is composed and is removed when the state changes.
            BackHandler { viewModel.closeMyBox() }
            MyBoxSection(viewModel, viewModel::closeMyBox)
        }
        is Ui.Incoming -> {
            // Each lambda captures the Incoming value it was built with, so accept and decline
            // both get that same incoming state.
            IncomingScreen(
                from = current.from,
                onAccept = { viewModel.accept(current) },
                onDecline = { viewModel.decline(current) }
            )
        }
        is Ui.InCall -> InCallScreen(viewModel, current.label)
        is Ui.Interrupted -> {
            // This works like the MyBox handler: back calls dismissInterrupted, the same action as
            // the screen's back button.
            BackHandler { viewModel.dismissInterrupted() }
            InterruptedScreen(
                label = current.label,
                canRedial = current.canRedial,
                onCallBack = viewModel::callBack,
                onClose = viewModel::dismissInterrupted
            )
        }
    }
}

/**
 * Caller screen with an avatar circle, the caller name, and decline and accept buttons side by
 * side, spaced twice the xl gap apart.
 */
@Composable
private fun IncomingScreen(from: String, onAccept: () -> Unit, onDecline: () -> Unit) {
    val colors = HaaTheme.colors
    val scheme = MaterialTheme.colorScheme
    Column(
        modifier = Modifier.fillMaxSize().padding(HaaSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(HaaSpacing.xl, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(HaaSizes.avatar).clip(CircleShape).background(scheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) { Text("👤", style = MaterialTheme.typography.headlineSmall) }
        Text("Appel de", style = MaterialTheme.typography.bodyLarge, color = scheme.onSurfaceVariant)
        Text(from, style = MaterialTheme.typography.headlineSmall)
        // Refuser à gauche, Décrocher à droite.
        Row(horizontalArrangement = Arrangement.spacedBy(2 * HaaSpacing.xl), verticalAlignment = Alignment.Top) {
            // Decline uses the theme's offline colour and accept uses success, so the two actions
            // differ by colour as well as position.
            CallButton(glyph = "✕", label = "Refuser", color = colors.offline, onClick = onDecline)
            CallButton(glyph = "📞", label = "Décrocher", color = colors.success, onClick = onAccept)
        }
    }
}

/*
 * Two private composables build parts of a call screen: a circular button showing a glyph with a
 * small caption under it, and a full-screen notice shown after a lost connection. The notice names
 * the other party through label and offers a redial button only when canRedial is true. Both
 * actions are callbacks from the caller, so dialing and navigation happen elsewhere. Spacing,
 * sizes and colors come from the shared Haa theme objects.
 */

// Round call button with a caption beneath it.
// Bouton WeChat-like : cercle coloré + glyphe, libellé AU-DESSOUS (lisible pour un senior). Cible tactile XL.
@Composable
private fun CallButton(
    glyph: String,
    label: String,
    color: Color,
    size: Dp = HaaSizes.roundButton,
    labelColor: Color = Color.Unspecified,
    onClick: () -> Unit,
) {
    // spacedBy puts an xs gap between the button and its caption, and both are centered
    // horizontally.
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(HaaSpacing.xs)) {
        // Modifier.size gives the button the same width and height, so CircleShape draws a true
        // circle. Zero content padding keeps the default button padding from squeezing the glyph
        // inside that fixed square.
        Button(
            onClick = onClick,
            modifier = Modifier.size(size),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(containerColor = color),
            contentPadding = PaddingValues(0.dp),
        ) {
            Text(glyph, style = MaterialTheme.typography.titleLarge)
        }
        // labelColor defaults to Color.Unspecified, so the caption uses the surrounding content
        // color unless the caller sets one.
        Text(label, style = MaterialTheme.typography.bodySmall, color = labelColor)
    }
}

// ── Écran appel interrompu ────────────────────────────────────────────────────

@Composable
private fun InterruptedScreen(
    label: String,
    canRedial: Boolean,
    onCallBack: () -> Unit,
    onClose: () -> Unit,
) {
    val colors = HaaTheme.colors
    // The xl gaps stay fixed, while CenterVertically centers the whole group in the full-height
    // column.
    Column(
        modifier = Modifier.fillMaxSize().padding(HaaSpacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(HaaSpacing.xl, Alignment.CenterVertically),
    ) {
        Text("📵 Appel interrompu", style = MaterialTheme.typography.headlineSmall)
        Text("La connexion avec $label a été perdue.", style = MaterialTheme.typography.bodyLarge)
        // When redial is not allowed, only the close button below remains, so the user always has
        // a way out.
        if (canRedial) {
            Button(
                onClick = onCallBack,
                colors = ButtonDefaults.buttonColors(containerColor = colors.success),
                modifier = Modifier.fillMaxWidth().heightIn(min = HaaSizes.touch),
            ) { Text("📞 Rappeler $label") }
        }
        // heightIn(min = touch) keeps both buttons at least touch-target tall even if their text
        // is short.
        OutlinedButton(
            onClick = onClose,
            modifier = Modifier.fillMaxWidth().heightIn(min = HaaSizes.touch),
        ) { Text("Retour à l'accueil") }
    }
}

/*
 * Draws the in-call screen from three flows of AidantViewModel (session, status text and follow
 * info), collected with collectAsStateWithLifecycle so the screen recomposes when any of them
 * changes. A single lambda of action buttons is placed in the top-right row in landscape or in the
 * bottom row in portrait, so both orientations offer the same actions. A local flag opens a dialog
 * listing the tablets from the follow info. Picking a tablet calls chooseTablet, and the follow
 * note and resume button depend on the info's automatic and boxReachable flags.
 */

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
    val secondary = colors.kioskBackground.copy(alpha = SECONDARY_BUTTON_ALPHA)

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
                                text = tablet.label,
                                fontWeight = if (here) FontWeight.Bold else FontWeight.Normal,
                            )
                        }
                    }
                }
            },
        )
    }
}

private const val SECONDARY_BUTTON_ALPHA = 0.6f
