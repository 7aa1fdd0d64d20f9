/*
 * Draws a 34 dp icon showing the pause glyph while isPlaying is true and the play glyph otherwise,
 * with a content description that matches.
 */
package id.zalvevo.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PlayPauseIcon(private val isPlaying: Boolean) {
    @Composable
    operator fun invoke() {
        // Arguments are positional: icon, content description, modifier, then textHi as the tint.
        Icon(
            if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            if (isPlaying) "Jeda" else "Putar",
            Modifier.size(34.dp),
            textHi,
        )
    }
}
