/*
 * One video call over a LiveKit Room: it joins the room with a token, publishes this device's
 * camera and microphone on demand, says "bye" to the others when it hangs up, and sums up the room
 * in a CallState snapshot that screens and view models watch.
 */
package fr.alvoro.core

import android.content.Context
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

/** L'état d'un appel à un instant donné. */
data class CallState(
    val connection: Room.State = Room.State.DISCONNECTED,
    val remoteIdentities: List<String> = emptyList(),
    val remoteVideo: VideoTrack? = null,
    val localVideo: VideoTrack? = null,
    val peerSaidBye: Boolean = false,
) {
    val connected: Boolean get() = connection == Room.State.CONNECTED
    /** Un aidant (identité « aidant-… ») est dans la salle. */
    val hasAidant: Boolean get() = remoteIdentities.any { it.startsWith("aidant-") }
    /** Cet appareil publie sa caméra. */
    val camera: Boolean get() = localVideo != null
}

class CallSession(context: Context) {
    val room = Room(context)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var mediaOn = false

    private val _frontCamera = MutableStateFlow(true)
    val frontCamera: StateFlow<Boolean> = _frontCamera.asStateFlow()

    private val peerSaidBye = MutableStateFlow(false)

    val state: StateFlow<CallState> =
        combine(room.state, room.remoteParticipants, room.localVideo, peerSaidBye) { connection, others, local, bye ->
            CallState(connection, others.map { it.identity }, others.firstNotNullOfOrNull { it.videoTrack }, local, bye)
        }.stateIn(scope, SharingStarted.Eagerly, CallState())

    init {
        scope.launch {
            room.dataReceived.first { it.payload == BYE }
            peerSaidBye.value = true
        }
    }

    /** Entre dans la salle ; revient une fois connecté. */
    suspend fun connect(url: String, token: String) {
        room.connect(url, token)
        state.first { it.connected }
    }

    /** Publie (ou retire) la caméra et le micro de cet appareil. */
    suspend fun setMedia(enabled: Boolean) {
        mediaOn = enabled
        room.publish(enabled, enabled, _frontCamera.value)
    }

    /** Coupe puis republie la caméra, après un retour de l'arrière-plan. */
    suspend fun restartMedia() {
        room.publish(false, false, _frontCamera.value)
        room.publish(mediaOn, mediaOn, _frontCamera.value)
    }

    /** Passe de la caméra avant à l'arrière, ou l'inverse. */
    fun switchCamera() {
        _frontCamera.value = !_frontCamera.value
        if (mediaOn) scope.launch { runCatching { room.publish(true, true, _frontCamera.value) } }
    }

    /** Dit aux autres participants que cet appareil raccroche. */
    suspend fun sendBye() {
        room.sendData(BYE)
    }

    fun disconnect() {
        room.disconnect()
    }

    /** Quitte la salle et libère tout ; sans effet la deuxième fois. */
    fun close() {
        room.disconnect()
        scope.cancel()
    }

    private companion object {
        const val BYE = "bye"
    }
}
