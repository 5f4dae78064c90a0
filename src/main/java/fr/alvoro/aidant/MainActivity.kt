/*
 * Shows one screen at a time for the current state of AidantViewModel and passes user actions back
 * to the view model's methods. The ui, busy and formError flows are collected in a lifecycle-aware
 * way, and each new value recomposes the screen. The login, invitation and password-change forms
 * all read the same busy and formError values, which only works because just one form is on screen
 * at a time. Back-key handling depends on the state: during a call it hangs up, and on the box and
 * interrupted screens it closes them.
 */
package fr.alvoro.aidant

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.alvoro.core.CredentialsForm
import fr.alvoro.core.HaaSpacing
import fr.alvoro.core.InfoDialog
import fr.alvoro.core.InvitationForm
import fr.alvoro.core.PasswordChangeForm
import fr.alvoro.core.backToHome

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
            Column(modifier = Modifier.fillMaxSize().padding(top = HaaSpacing.Xl * 2)) {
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
                    .padding(top = HaaSpacing.Xl)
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
            Column(modifier = Modifier.fillMaxSize().padding(top = HaaSpacing.Xl * 2)) {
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
            // Each lambda captures the Incoming value it was built with, so both accept actions
            // get that same incoming state.
            IncomingScreen(
                from = current.from,
                onAccept = { incomingFirstAction(viewModel, current) },
                onAccept2 = { incomingSecondAction(viewModel, current) }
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
                onBack = viewModel::dismissInterrupted
            )
        }
    }
}

private const val SECONDARY_BUTTON_ALPHA = 0.6f
