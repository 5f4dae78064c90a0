/*
 * Runs tablet jobs one at a time: jobs wait in a FIFO until the screen is free, and the current
 * job moves from media to question. `enqueue` only adds jobs, and `startNext` is the only call
 * that promotes one to `current`. `mediaFinished`, `finish`, `close` and `clear` only release the
 * screen and never start the next job. The caller must therefore call `startNext` after each of
 * them to keep the queue moving.
 */
package fr.alvoro.tablet

import kotlin.collections.ArrayDeque

/**
 * File de lecture de la tablette : **une tâche à la fois**.
 *
 * Une tâche qui survient pendant qu'une autre est encore au média ou à la
 * question **attend** dans la file que la tâche courante soit terminée.
 *
 * La progression de la tâche courante reste linéaire (média → question).
 */
class PlaybackQueue {
    /**
     * A non-null value means the screen is held; a waiting job never runs while it is set.
     */
    var current: Job? = null
        private set
    private val waiting = ArrayDeque<Job>()

    /**
     * Meaningful only while `current` is set; after the job ends it keeps its last value until the
     * next start.
     */
    var step: Step = Step.MEDIA
        private set

    /**
     * Ajoute une tâche à la file (jamais deux fois la même clé).
     * Renvoie true si elle vient de s'ajouter.
     */
    fun enqueue(job: Job): Boolean {
        // Duplicates are checked against both the playing job and the waiting ones; once a job
        // ends, its key can be queued again.
        if (current?.key == job.key || waiting.any { it.key == job.key }) return false
        waiting.addLast(job)
        return true
    }

    /**
     * Lance la prochaine tâche si l'écran est libre. Renvoie la tâche courante
     * (celle qui démarre, celle qui joue déjà, ou null si la file est vide).
     */
    fun startNext(): Job? {
        // When a job is already playing, the call changes nothing and returns that same job, so it
        // is safe to call repeatedly.
        if (current == null) {
            current = waiting.removeFirstOrNull()
            current?.let { job ->
                // Un média démarre ; sans média, on saute direct à la question.
                step = if (job.task.content.hasMedia) Step.MEDIA else Step.QUESTION
            }
        }
        return current
    }

    /**
     * Le média s'est terminé. On bascule en question si la tâche en pose une
     * et n'est pas informative ; sinon la tâche est terminée.
     */
    fun mediaFinished() {
        val job = current ?: return
        // An informative job, or one with no question, ends when its media ends; otherwise it
        // stays current in the QUESTION step.
        if (job.task.content.hasQuestion && !job.informative) step = Step.QUESTION else current = null
    }

    /** Le créneau est soldé : la tâche d'après peut prendre la main. */
    fun finish() { current = null }

    /**
     * Retire de la file les tâches de `runId` et libère l'écran si c'est lui qui le tient.
     *
     * @return true si c'était la tâche tenue à l'écran.
     */
    fun close(runId: String): Boolean {
        // Matches on `runId`, not on key, so every waiting job of that run is dropped at once.
        waiting.removeAll { it.runId == runId }
        // Returns false when another run holds the screen, even if waiting jobs were removed.
        if (current?.runId != runId) return false
        current = null
        return true
    }

    /** Vide tout. */
    fun clear() {
        waiting.clear()
        current = null
    }

    /**
     * Counts only waiting jobs, not the one playing.
     */
    val pending: Int get() = waiting.size
}
