/*
 * Each function reads or sets the value in one Compose state holder; reading it during composition
 * subscribes the caller, so the caller recomposes when that holder changes.
 */
package fr.alvoro.aidant

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import fr.alvoro.core.CallSession
import fr.alvoro.core.CallState

// Small helpers that read and write Compose state for the in-call screen.

private fun readSession(session: State<CallSession>): CallSession = session.value

private fun readStatus(status: State<String>): String = status.value

private fun readFollow(follow: State<FollowUi>): FollowUi = follow.value

private fun readChoosing(choosing: MutableState<Boolean>): Boolean = choosing.value

/**
 * Only setter here; the assignment recomposes every reader of choosing.
 */
private fun writeChoosing(choosing: MutableState<Boolean>, value: Boolean) {
    choosing.value = value
}

private fun readCallState(state: State<CallState>): CallState = state.value

private fun readFront(front: State<Boolean>): Boolean = front.value
