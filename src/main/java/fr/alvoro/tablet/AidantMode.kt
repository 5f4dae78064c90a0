package fr.alvoro.tablet

/**
 * État du mode aidant : rien d'ouvert, saisie du mot de passe, ou menu.
 */
sealed interface AidantMode {
    /** Rien d'ouvert. */
    data object None : AidantMode

    /** Saisie du mot de passe. */
    data object Login : AidantMode

    /** Menu, une fois le mot de passe accepté. */
    data class Menu(
        val access: MenuAccess,
        /** Vrai quand le menu doit ouvrir l'appareil photo. */
        val openCamera: Boolean = false,
    ) : AidantMode
}
