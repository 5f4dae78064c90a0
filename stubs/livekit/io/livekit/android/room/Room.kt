/*
 * STAND-IN for the LiveKit Android SDK's Room (io.livekit:livekit-android), which runs only on
 * Android's native WebRTC and needs a LiveKit server that can't be had here. It carries no audio or
 * video: it keeps who is in which room, who publishes a camera and a microphone, and the data
 * messages between participants, all held by the HAA server stand-in (stubs/host), which it asks
 * over HTTP at the LiveKit URL every POLL_MS. Only what fr.alvoro.core.CallSession uses is here.
 */
package io.livekit.android.room

import android.content.Context
import io.livekit.android.room.track.VideoTrack
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class Room(@Suppress("UNUSED_PARAMETER") context: Context) {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED }

    /** Someone else in the room, with the camera they publish. */
    data class Participant(val identity: String, val videoTrack: VideoTrack?, val microphone: Boolean)

    /** A data message from another participant. */
    data class Data(val from: String, val payload: String)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var url = ""
    private var sid: String? = null
    private var poller: Job? = null

    private val _state = MutableStateFlow(State.DISCONNECTED)
    val state: StateFlow<State> = _state.asStateFlow()
    private val _remoteParticipants = MutableStateFlow<List<Participant>>(emptyList())
    val remoteParticipants: StateFlow<List<Participant>> = _remoteParticipants.asStateFlow()
    private val _localVideo = MutableStateFlow<VideoTrack?>(null)
    val localVideo: StateFlow<VideoTrack?> = _localVideo.asStateFlow()
    private val _dataReceived = MutableSharedFlow<Data>(replay = 16)
    val dataReceived: SharedFlow<Data> = _dataReceived
    var localIdentity = ""
        private set

    /** Joins the room that [token] opens; returns once connected, throws when refused. */
    suspend fun connect(url: String, token: String) {
        this.url = url.trimEnd('/')
        _state.value = State.CONNECTING
        val joined = try {
            call("/join", JSONObject().put("token", token))
        } catch (e: Exception) {
            _state.value = State.DISCONNECTED
            throw e
        }
        sid = joined.getString("sid")
        localIdentity = joined.getString("identity")
        _state.value = State.CONNECTED
        poller = scope.launch { poll() }
    }

    /** Publishes or stops the camera (front or back) and the microphone. */
    suspend fun publish(camera: Boolean, microphone: Boolean, frontCamera: Boolean) {
        val id = sid ?: return
        call("/publish", JSONObject().put("sid", id).put("camera", camera).put("microphone", microphone).put("front", frontCamera))
        _localVideo.value = if (camera) VideoTrack(localIdentity, frontCamera) else null
    }

    suspend fun sendData(payload: String) {
        val id = sid ?: return
        call("/send", JSONObject().put("sid", id).put("payload", payload))
    }

    /** Leaves the room; safe to call more than once. */
    fun disconnect() {
        val id = sid ?: return
        sid = null
        poller?.cancel()
        _state.value = State.DISCONNECTED
        _remoteParticipants.value = emptyList()
        _localVideo.value = null
        scope.launch { runCatching { call("/leave", JSONObject().put("sid", id)) } }
    }

    private suspend fun poll() {
        var failures = 0
        while (scope.isActive) {
            val id = sid ?: return
            try {
                val room = call("/poll?sid=$id", null)
                failures = 0
                val people = room.getJSONArray("participants")
                _remoteParticipants.value = List(people.length()) { people.getJSONObject(it) }
                    .filter { it.getString("identity") != localIdentity }
                    .map {
                        val who = it.getString("identity")
                        Participant(who, if (it.getBoolean("camera")) VideoTrack(who, it.getBoolean("front")) else null, it.getBoolean("microphone"))
                    }
                val data = room.getJSONArray("data")
                for (i in 0 until data.length()) {
                    data.getJSONObject(i).let { _dataReceived.emit(Data(it.getString("from"), it.getString("payload"))) }
                }
            } catch (e: Gone) {
                failures = FAILURES_BEFORE_DROP
            } catch (e: Exception) {
                failures++
            }
            // A room that the server no longer knows, or that does not answer, is lost.
            if (failures >= FAILURES_BEFORE_DROP) {
                sid = null
                _remoteParticipants.value = emptyList()
                _state.value = State.DISCONNECTED
                return
            }
            delay(POLL_MS)
        }
    }

    private class Gone : Exception()

    private suspend fun call(path: String, body: JSONObject?): JSONObject = runInterruptible(Dispatchers.IO) {
        val request = Request.Builder().url(url + path)
            .apply { if (body != null) post(body.toString().toRequestBody(JSON)) }
            .build()
        http.newCall(request).execute().use { response ->
            if (response.code == 404 || response.code == 410) throw Gone()
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw IllegalStateException("LiveKit ${response.code}: $text")
            if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    private companion object {
        const val POLL_MS = 250L
        const val FAILURES_BEFORE_DROP = 4
        val JSON = "application/json".toMediaType()
        val http = OkHttpClient.Builder().callTimeout(5, TimeUnit.SECONDS).build()
    }
}
