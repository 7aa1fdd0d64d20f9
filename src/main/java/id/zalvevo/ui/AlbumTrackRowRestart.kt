/*
 * Holds twenty-one values fixed at construction. When invoked, it passes them in order to
 * AlbumTrackRow, followed by the composer and change mask, and returns that function's result.
 */
package id.zalvevo.ui

import androidx.compose.runtime.Composer
import id.zalvevo.data.Track

/**
 * Each field is passed by position, so the field order and types must match the target's parameter
 * list exactly.
 */
class AlbumTrackRowRestart(
    val albumTitle: String,
    val tracks: List<Track>,
    val subtitle: String,
    val onArtistClick: (String) -> Unit,
    val list4: List<*>,
    val list5: List<*>,
    val flag6: Boolean,
    val artist: String,
    val nav: DetailNav,
    val onClick: () -> Unit,
    val track: Track,
    val isCurrent: Boolean,
    val durationMs: Long,
    val albumId: String,
    val list14: List<*>,
    val list15: List<*>,
    val artworkUrl: String,
    val onArtistClick2: (String) -> Unit,
    val index: Int,
    val changed: Int,
    val changed1: Int
) : Function2<Composer?, Int, Any?> {

    override fun invoke(composer: Composer?, changedMask: Int): Any? {
        return AlbumTrackRow(
            albumTitle, tracks, subtitle, onArtistClick, list4, list5, flag6, artist, nav, onClick,
            track, isCurrent, durationMs, albumId, list14, list15, artworkUrl, onArtistClick2, index,
            changed, changed1,
            composer, changedMask
        )
    }
}
