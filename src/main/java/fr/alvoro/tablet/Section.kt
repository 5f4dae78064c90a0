/*
 * Lists configuration sections, each pairing a constant with its displayed title; being private,
 * it is visible only within this file.
 */
package fr.alvoro.tablet

// Sections de configuration, chacune avec son titre affiché.
private enum class Section(val title: String) {
    STATE("📋 État et diagnostic"),
    NETWORK("📡 Réseau et pièce"),
    APPEARANCE("🎨 Apparence"),
    PERMISSIONS("🔐 Autorisations et kiosque"),
    TESTS("🔊 Tests et volume"),
    VOICE("🗣 Voix de lecture"),
    CAMERA("📷 Caméra et obscurité"),
}
