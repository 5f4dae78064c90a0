/*
 * Models the display: idle, a question for a Job, or a Job's image or video file.
 */
package fr.alvoro.tablet

import java.io.File

// Ce qui est affiché à l'écran.
sealed interface Screen {
    data object Idle : Screen
    data class Question(val job: Job, val text: String) : Screen
    data class Media(val job: Job, val file: File, val video: Boolean) : Screen
}
