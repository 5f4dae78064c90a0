/*
 * Immutable timing and prompt settings; every minute value defaults to 10 except the
 * absent-intervention timeout, which defaults to 2.
 */
package fr.alvoro.tablet

data class PlanSettings(
    val catchUpMinutes: Int = 10,
    val answerWindowMinutes: Int = 10,
    val interventionTimeoutMinutes: Int = 10,
    val interventionAbsentTimeoutMinutes: Int = 2,
    val questionPrompt: String = "Réponds par oui ou par non, ou clique sur un bouton."
)
