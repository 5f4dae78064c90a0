/*
 * Shows a full-width, raised banner that warns the tablet user a camera is being watched. The
 * background and text use the errorContainer colour pair. The composable keeps no state and
 * applies no visibility logic, so the caller decides when it appears.
 */
package fr.alvoro.tablet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Bandeau bien visible sur la tablette lorsque la caméra est regardée par un aidant : fond
 * errorContainer, gros texte. Le contenu du texte vient de [message].
 */
@Composable
fun CameraWatchBanner(watch: CameraWatch, modifier: Modifier = Modifier) {
    // The scheme is read once so the background and both texts come from the same palette, with
    // onErrorContainer giving contrast on errorContainer.
    val scheme = MaterialTheme.colorScheme
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        shape = MaterialTheme.shapes.medium,
        color = scheme.errorContainer,
        shadowElevation = 8.dp,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // This headline is fixed and never depends on the watch.
            Text(
                text = "📹 " + "Caméra activée",
                style = MaterialTheme.typography.headlineSmall,
                color = scheme.onErrorContainer,
            )
            // This line is the only part taken from the watch. When the watch comes from
            // cameraWatchFrom, a blank viewer name has already been replaced, so no empty word
            // shows.
            Text(
                text = watch.message(),
                style = MaterialTheme.typography.titleMedium,
                color = scheme.onErrorContainer,
            )
        }
    }
}
