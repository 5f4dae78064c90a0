/*
 * Enumerates the fixed set of screens reachable in aidant navigation.
 */
package fr.alvoro.tablet

/** Écran vers lequel l'aidant navigue. */
enum class AidantDest {
    HOME,
    CREATOR,
    SENSOR_ACTIONS,
    AGENDAS,
    MEDIA,
    SETTINGS,
    MYBOX,
    HISTORY,
    TABLET,
}
