package fr.alvoro.aidant

/**
 * Jugement pris sur un appel en cours, d'après les faits observés.
 *
 * [BYE] : l'autre côté a raccroché ; [TROUBLE] : la liaison semble en difficulté ;
 * [OK] : rien d'anormal observé.
 */
enum class CallHealth { OK, TROUBLE, BYE }
