/*
 * Holds who watches which camera and when that state was received. From it the code derives the
 * banner text and whether the state has expired. cameraWatchFrom stamps a new watch with the given
 * time, and isStale compares a later time on the same clock. The test is strict: at exactly 20000
 * ms the watch is still fresh. With checks every 2000 ms, an unrefreshed watch is dropped between
 * 20 and 22 s after receipt.
 */
package fr.alvoro.tablet

/**
 * L'état « la caméra est regardée par un aidant » : qui regarde, quelle caméra, et quand l'état a été
 * reçu.
 */
data class CameraWatch(
    val viewerName: String,
    val cameraName: String,
    val receivedAtMs: Long,
)

/**
 * Intervalle de vérification d'un [CameraWatch]. Nettement plus court que [CAMERA_WATCH_EXPIRY_MS].
 */
const val CAMERA_WATCH_CHECK_MS = 2_000L

/**
 * Durée au-delà de laquelle un [CameraWatch] est considéré comme périmé.
 */
const val CAMERA_WATCH_EXPIRY_MS = 20_000L

/**
 * Vrai si plus de [expiryMs] se sont écoulées depuis [CameraWatch.receivedAtMs] (même base de temps que
 * [nowMs]). Le temps est injecté pour rester pur et testable.
 */
fun CameraWatch.isStale(nowMs: Long, expiryMs: Long = CAMERA_WATCH_EXPIRY_MS): Boolean =
    nowMs - receivedAtMs > expiryMs

/**
 * Le message du bandeau, affiché par [CameraWatchBanner].
 */
fun CameraWatch.message(): String = "$viewerName regarde la caméra « $cameraName »"

/**
 * Construit un [CameraWatch] si la caméra est active, sinon `null`.
 */
fun cameraWatchFrom(
    active: Boolean,
    viewerName: String,
    cameraName: String,
    nowMs: Long,
): CameraWatch? =
    if (active) {
        // Nom vide : un texte générique vaut mieux qu'un mot vide au milieu du message.
        CameraWatch(
            viewerName = viewerName.takeIf { it.isNotBlank() } ?: "Un aidant",
            cameraName = cameraName,
            receivedAtMs = nowMs,
        )
    } else {
        // An inactive camera yields no watch at all, so there is nothing to display or expire.
        null
    }
