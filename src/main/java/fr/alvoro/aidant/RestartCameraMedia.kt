/*
 * Restarts the call session's media and discards any failure the restart throws.
 */
package fr.alvoro.aidant

import fr.alvoro.core.CallSession

internal suspend fun CallSession.restartCameraMedia() {
    runCatching { restartMedia() }
}
