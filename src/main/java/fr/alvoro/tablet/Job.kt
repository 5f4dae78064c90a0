/*
 * Plain value holder pairing a plan task with its key, an optional run and two flags.
 */
package fr.alvoro.tablet

data class Job(
    val key: String,
    /** The run this job belongs to, or null. */
    val runId: String?,
    val task: PlanTask,
    val standalone: Boolean,
    val informative: Boolean = false,
)
