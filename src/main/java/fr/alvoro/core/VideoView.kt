/*
 * Shows one video track of a call. The LiveKit stand-in carries no frames, so a track shows as a
 * dark pane naming whose camera it is; no track shows nothing, so the screen's own text stays
 * visible underneath.
 */
package fr.alvoro.core

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack

@Composable
fun VideoView(room: Room, track: VideoTrack?, modifier: Modifier, mirrored: Boolean = false) {
    if (track == null) return
    Box(
        modifier.background(Color(0xFF37474F)).graphicsLayer { scaleX = if (mirrored) -1f else 1f },
        contentAlignment = Alignment.Center,
    ) {
        Text("🎥 ${track.participantIdentity}", color = Color.White)
    }
}
