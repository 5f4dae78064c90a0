/*
 * Lists the possible outcomes of the voice check, each carrying the French text shown to the user.
 */
package fr.alvoro.tablet

/** État du diagnostic de la voix. */
enum class VoiceState(val label: String) {
    CHECKING("Vérification de la voix…"),
    READY("✅ Voix française disponible"),
    /**
     * Only this label points the user to an install button.
     */
    MISSING_DATA("❌ Données de la voix française manquantes : installe-les (bouton ci-dessous)"),
    UNSUPPORTED("❌ Le moteur de synthèse vocale de la tablette ne sait pas parler français"),
    ENGINE_FAILED("❌ Aucun moteur de synthèse vocale n'a pu démarrer sur cette tablette"),
}
