/*
 * The screens of the caregiver app, one value at a time in AidantViewModel.ui.
 */
package fr.alvoro.aidant

/** L'écran affiché par l'application aidant. */
sealed interface Ui {
    data object Login : Ui
    data object Invitation : Ui
    data object ChangePassword : Ui
    data object Home : Ui
    data object Creator : Ui
    data object Agendas : Ui
    data object SensorActions : Ui
    data object Media : Ui
    data object Settings : Ui
    data object History : Ui
    data object MyBox : Ui
    /** Appel entrant [callId] de [from], dans la salle [room]. */
    data class Incoming(val callId: String, val from: String, val room: String) : Ui
    data class InCall(val label: String) : Ui
    /** Appel perdu avec [label] ; [canRedial] offre de rappeler. */
    data class Interrupted(val label: String, val canRedial: Boolean) : Ui
}
