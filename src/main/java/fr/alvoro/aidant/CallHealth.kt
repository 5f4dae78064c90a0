/*
 * A pure function that turns call flags into a CallHealth. The first matching branch wins, so
 * bye=true with disconnected=true still yields BYE.
 */
package fr.alvoro.aidant

/**
 * Jugement pris sur un appel en cours, d'après les faits observés.
 *
 * [BYE] : l'autre côté a raccroché ; [TROUBLE] : la liaison semble en difficulté ;
 * [OK] : rien d'anormal observé.
 */
enum class CallHealth { OK, TROUBLE, BYE }

/**
 * Ordre de priorité :
 *  1. [BYE] passe devant tout.
 *  2. [TROUBLE] si la liaison est coupée.
 *  3. [TROUBLE] aussi si on est connecté mais que l'autre côté n'est plus présent.
 *  Sinon [OK].
 */
fun callHealth(
    peerSaidBye: Boolean,
    disconnected: Boolean,
    connected: Boolean,
    peerPresent: Boolean,
): CallHealth = when {
    peerSaidBye -> CallHealth.BYE
    disconnected -> CallHealth.TROUBLE
    // Neither connected nor disconnected yields OK.
    connected && !peerPresent -> CallHealth.TROUBLE
    else -> CallHealth.OK
}
