package fr.alvoro.tablet

/**
 * Ce que la boîte déclare : l'adresse MQTT, le préfixe des topics, le fuseau horaire,
 * l'adresse du serveur et si MQTT exige une authentification.
 */
data class BoxInfo(
    val mqttUrl: String?,
    val topicPrefix: String,
    val timeZone: String,
    /** Adresse du serveur, null si non déclarée. */
    val serverUrl: String? = null,
    /** MQTT exige un login/mot de passe. */
    val mqttAuth: Boolean = false,
)
