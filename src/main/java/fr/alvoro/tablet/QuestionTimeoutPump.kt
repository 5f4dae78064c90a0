/*
 * Waits the question window in minutes, then passes the job to the model's timeout handler.
 */
package fr.alvoro.tablet

import kotlinx.coroutines.delay

suspend fun questionTimeoutPump(
    windowMinutes: Int,
    model: TabletViewModel,
    job: Job,
) {
    delay(windowMinutes * 60_000L)
    model.onQuestionTimeout(job)
}
