/*
 * Tracks which tablet the call sits on and turns a stream of box readings into at most one move
 * target at a time. Callers feed onSample with a timestamp, act on a non-null result, then must
 * report switched or switchFailed; until they do, every later sample with the same target returns
 * it again. candidate and candidateSince hold the debounce, and blockedUntil holds per-tablet
 * cooldowns. pause and resume toggle following without touching current.
 */
package fr.alvoro.aidant

/**
 * Décide s'il faut déplacer l'appel, et vers quelle tablette. Aucun accès à la borne
 * ni à l'état de l'UI — testable seul.
 *
 * Entrées, par [onSample] :
 * - [FollowSample.Present] — la tablette lue sur la borne. `null` = personne.
 * - [FollowSample.Unreachable] — l'API de la borne ne répond pas.
 *
 * Sortie : l'identifiant de la tablette vers laquelle se déplacer, ou `null` = ne rien faire.
 *
 * Cas :
 *  1. Unreachable → pas de déplacement, la borne est marquée injoignable.
 *  2. Present(cible == courante ou null) → aucun déplacement.
 *  3. Present(cible != courante) mais bloquée (transfert raté récemment) → aucun
 *     déplacement.
 *  4. Present(cible != courante) → déplacement une fois que cette cible est restée
 *     la même pendant [stableMs]. Un changement de cible remet le compteur à zéro.
 */
class FollowPolicy(
    initialTabletId: String,
    private val stableMs: Long = CallFollow.STABLE_MS,
    private val retryMs: Long = CallFollow.RETRY_AFTER_FAILURE_MS,
) {

    /**
     * Changed only by switched; pause leaves it as it is.
     */
    var current: String = initialTabletId
        private set

    var following: Boolean = true
        private set

    // Faux dès qu'une lecture échoue (API injoignable), vrai dès qu'elle réussit.
    var boxReachable: Boolean = true
        private set

    private var candidate: String? = null
    /**
     * Time of the first sighting of candidate; meaningful only while candidate is non-null.
     */
    private var candidateSince: Long = 0L

    // Une tablette « bloquée » redevient utilisable au-delà de sa date.
    private val blockedUntil = mutableMapOf<String, Long>()

    /** Stoppe le suivi automatique (mode manuel). N'efface PAS [current]. */
    fun pause() {
        following = false
        candidate = null
    }

    /** Redémarre le suivi automatique et lève les blocages. */
    fun resume() {
        following = true
        candidate = null
        // Clearing the blocks lets a tablet that just failed be chosen again right after resume.
        blockedUntil.clear()
    }

    fun onSample(sample: FollowSample, now: Long): String? = when (sample) {
        is FollowSample.Unreachable -> {
            boxReachable = false
            // A failed read restarts the stability wait, so a target needs stableMs of unbroken
            // successful readings.
            candidate = null
            null
        }
        is FollowSample.Present -> {
            boxReachable = true
            // While paused, readings still update boxReachable but never propose a move; candidate
            // stays null from pause.
            if (!following) {
                null
            } else {
                val target = sample.tabletId
                // A block holds while its date is after now: with retryMs 30000 and a failure at
                // 1000, the target is ignored while now < 31000 and is eligible from 31000.
                if (target == null || target == current || (blockedUntil[target] ?: 0L) > now) {
                    // Rien à faire : on oublie le candidat en cours.
                    candidate = null
                    null
                } else if (candidate != target) {
                    // Première vue de cette tablette : on commence à compter.
                    candidate = target
                    candidateSince = now
                    null
                } else if (now - candidateSince >= stableMs) {
                    // Example: first seen at 0, then samples at 3000 and 6000; 6000 - 0 >= 5000,
                    // so the 6000 sample returns the target.
                    target
                } else {
                    null
                }
            }
        }
    }

    /** Le transfert a abouti : la tablette courante devient [tabletId]. */
    fun switched(tabletId: String) {
        current = tabletId
        candidate = null
        // Clears any leftover block so this tablet can be chosen again later.
        blockedUntil.remove(tabletId)
    }

    /** Le transfert a échoué : la tablette est ignorée pendant [retryMs]. */
    fun switchFailed(tabletId: String, now: Long) {
        candidate = null
        // Keyed by tablet; a second failure overwrites the expiry with now + retryMs instead of
        // adding to it.
        blockedUntil[tabletId] = now + retryMs
    }
}
