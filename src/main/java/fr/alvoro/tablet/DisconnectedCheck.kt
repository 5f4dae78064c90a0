package fr.alvoro.tablet

import fr.alvoro.core.CallState
import io.livekit.android.room.Room

// Predicate used by the session runner's `first` to decide when the room has left.
internal class DisconnectedCheck {
  // Reports whether the session has reached the DISCONNECTED state.
  operator fun invoke(state: CallState): Boolean =
    state.connection == Room.State.DISCONNECTED
}
