/*
 * Timing constants; FollowPolicy takes STABLE_MS and RETRY_AFTER_FAILURE_MS as its defaults. With
 * 3 s polling, a move needs about three identical samples (at 0, 3 and 6 s).
 */
package fr.alvoro.aidant

/**
 * Réglages du suivi d'appel.
 *
 * STABLE_MS — durée pendant laquelle la même tablette doit apparaître AVANT qu'on bouge.
 *
 * POLL_MS — cadence de lecture de la borne.
 *
 * SWITCH_WAIT_SECONDS — attente côté borne lors d'un transfert.
 *
 * RETRY_AFTER_FAILURE_MS — délai avant de réessayer de suivre vers une tablette dont
 *   un transfert vient d'échouer.
 */
object CallFollow {
    const val STABLE_MS = 5_000L
    const val POLL_MS = 3_000L
    /**
     * In seconds, unlike the millisecond values beside it.
     */
    const val SWITCH_WAIT_SECONDS = 15
    const val RETRY_AFTER_FAILURE_MS = 30_000L
}
