/*
 * STAND-IN for LiveKit's video track (see Room.kt): it only names whose camera it is and which
 * side of the device films; no frames exist.
 */
package io.livekit.android.room.track

data class VideoTrack(val participantIdentity: String, val frontCamera: Boolean)
