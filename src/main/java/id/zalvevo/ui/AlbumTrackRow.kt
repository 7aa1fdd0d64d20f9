/*
 * Plain-function target of AlbumTrackRowRestart: renders one track row of an album's track list.
 */
package id.zalvevo.ui

import androidx.compose.runtime.Composer

import id.zalvevo.data.Track

@Suppress("UNUSED_PARAMETER")
internal fun AlbumTrackRow(
    albumTitle: String,
    tracks: List<Track>,
    subtitle: String,
    onArtistClick: (String) -> Unit,
    list4: List<*>,
    list5: List<*>,
    flag6: Boolean,
    artist: String,
    nav: DetailNav,
    onClick: () -> Unit,
    track: Track,
    isCurrent: Boolean,
    durationMs: Long,
    albumId: String,
    list14: List<*>,
    list15: List<*>,
    artworkUrl: String,
    onArtistClick2: (String) -> Unit,
    index: Int,
    changed: Int,
    changed1: Int,
    composer: Composer?,
    changedMask: Int,
): Any? {
    restartWith(composer, changedMask) {
        TrackRow(track, isCurrent, onClick)
    }
    return Unit
}
