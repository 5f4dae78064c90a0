/*
 * Shared flows that carry FCM cancel and maintenance signals to collectors, with no replay.
 */
package fr.alvoro.aidant

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Événements reçus par FCM et diffusés à l'application.
 */
object CallEvents {
    // cancelled : annonce d'annulation d'un appel entrant (FCM "cancel") ;
    // maintenance : message FCM "maintenance" reçu.
    val cancelled = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /**
     * With no replay, a signal emitted while nothing collects is lost.
     */
    val maintenance = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
}
