/*
 * Renders the mini player's row for one track: artwork, then a column with the title and a
 * subtitle. While waitingForNetwork is true, the subtitle shows a waiting message instead of the
 * artist and badge.
 */
package id.zalvevo.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import id.zalvevo.data.Track

/** Artwork + judul dari track yang sedang di-render. */
internal class MiniPlayerTrackContent(
    private val waitingForNetwork: Boolean,
    private val badge: String?,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(shown: Track) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Artwork(shown.artworkUrl, size = 44, radius = 10)
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the text column only the width left after the artwork and spacer, so
            // long text is cut with an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(
                    shown.title,
                    color = textHi,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.SemiBold,
                )
                // Nulls are dropped before joining: artist "A" with badge "Live" gives "A • Live",
                // and a null badge gives just "A".
                Text(
                    if (waitingForNetwork) "Menunggu koneksi…"
                    else listOfNotNull(shown.artist, badge).joinToString(" • "),
                    style = MaterialTheme.typography.bodySmall,
                    color = textLo, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
