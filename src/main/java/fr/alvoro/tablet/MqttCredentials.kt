/*
 * The broker login that the box issues to one tablet when its MQTT broker requires one.
 */
package fr.alvoro.tablet

/** Identifiants MQTT propres à une tablette, donnés par le boîtier. */
data class MqttCredentials(val username: String, val password: String)
