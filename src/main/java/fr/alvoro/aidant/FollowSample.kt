package fr.alvoro.aidant

/**
 * État de la borne à une lecture de la surveillance.
 *
 * Deux cas, et non un `String?` tout seul : « la borne répond » et « l'API ne
 * répond pas » doivent rester distincts.
 */
sealed interface FollowSample {
    /**
     * @param tabletId la tablette lue sur la borne, ou `null` si personne.
     */
    data class Present(val tabletId: String?) : FollowSample

    /** L'API de la borne ne répond pas. */
    data object Unreachable : FollowSample
}
