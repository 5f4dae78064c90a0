/*
 * Immutable timing and prompt settings; every minute value defaults to 10 except the
 * absent-intervention timeout, which defaults to 2.
 */
package fr.alvoro.tablet

data class PlanSettings(
    val catchUpMinutes: Int = 10,
    val answerWindowMinutes: Int = 10,
    val interventionTimeoutMinutes: Int = DEFAULT_INTERVENTION_TIMEOUT_MINUTES,
    val interventionAbsentTimeoutMinutes: Int = DEFAULT_INTERVENTION_ABSENT_TIMEOUT_MINUTES,
    val questionPrompt: String = DEFAULT_QUESTION_PROMPT
)
