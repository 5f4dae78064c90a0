/*
 * Defines the closed set of commands for the box as a sealed interface, so a when over BoxCommand
 * must cover every variant; most variants carry a runId tying them to one run.
 */
package fr.alvoro.tablet

sealed interface BoxCommand {
    /**
     * With the defaults, a Play built from only runId and taskId expects an answer and counts as
     * attempt 1.
     */
    data class Play(
        val runId: String,
        val taskId: String,
        /** Le morceau attend-il une réponse ? */
        val answerable: Boolean = true,
        /**
         * Numéro de la tentative (1 = première fois, 2 = deuxième, ...).
         */
        val attempt: Int = 1,
    ) : BoxCommand
    /**
     * question is nullable, so a notice can carry a title alone.
     */
    data class Notice(val runId: String, val title: String, val question: String?) : BoxCommand
    data class Close(val runId: String) : BoxCommand
    /**
     * Keyed by its own id rather than a runId.
     */
    data class Reminder(val id: String, val title: String, val text: String) : BoxCommand
    /**
     * Signale qu'une caméra est regardée ([active]), par qui ([viewerName]) et laquelle ([cameraName]).
     */
    data class CameraWatching(
        val active: Boolean,
        val viewerName: String,
        val cameraName: String,
    ) : BoxCommand
}
