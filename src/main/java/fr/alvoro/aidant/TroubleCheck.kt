/*
 * A suspending predicate that is true for every CallHealth except OK.
 */
package fr.alvoro.aidant

/** Vrai dès que l'appel n'est plus [CallHealth.OK]. */
private class TroubleCheck : suspend (CallHealth) -> Boolean {
    override suspend fun invoke(health: CallHealth): Boolean = health != CallHealth.OK
}
