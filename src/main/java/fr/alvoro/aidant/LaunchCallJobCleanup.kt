/*
 * Cleans up after a call coroutine. It cancels an unanswered call and says bye on an answered,
 * uninterrupted one, then clears the shared session and follow state and closes each session once.
 */
package fr.alvoro.aidant

import fr.alvoro.core.ApiClient
import fr.alvoro.core.CallSession

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job

/** Nettoyage de fin d'appel : annule ou raccroche, puis ferme les sessions. */
suspend fun AidantViewModel.launchCallJobCleanup(callIdRef: Ref.ObjectRef<String?>, answered: Ref.BooleanRef, interrupted: Ref.BooleanRef, self: Job, sessionRef: Ref.ObjectRef<CallSession?>, api: ApiClient) {
            val callId = callIdRef.element
            // Errors from the cancel request are discarded, so cleanup always goes on.
            if (callId != null && !answered.element) runCatching { api.cancelCall(callId) }
            val last = _session.value
            if (answered.element && !interrupted.element) runCatching { last?.sendBye() }
            _session.value = null
            // Only the current call job clears follow state, so a newer call's state survives.
            if (callJob === self) { _follow.value = null; followMessage = null }
            last?.close()
            // Ferme aussi la session locale si ce n'est pas celle déjà fermée.
            val local = sessionRef.element
            if (local !== last) local?.close()
        }
