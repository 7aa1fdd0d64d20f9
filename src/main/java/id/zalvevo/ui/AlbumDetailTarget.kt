/*
 * Plain-function target of ZalvevoAppLambda30: renders one track row of an album's track list.
 */
package id.zalvevo.ui

import androidx.compose.runtime.Composer

import id.zalvevo.data.Track

@Suppress("UNUSED_PARAMETER", "FunctionName")
internal fun `AlbumDetailScreen$lambda$24$lambda$23$lambda$22`(
    title: String,
    tracks: List<*>,
    subtitle: String,
    onArtist: Function1<*, *>,
    l4: List<*>,
    l5: List<*>,
    b6: Boolean,
    s7: String,
    nav: DetailNav,
    onClick: Function0<*>,
    track: Track,
    current: Boolean,
    durationMs: Long,
    s13: String,
    l14: List<*>,
    l15: List<*>,
    s16: String,
    f17: Function1<*, *>,
    i18: Int,
    i19: Int,
    i20: Int,
    composer: Composer,
    changed: Int,
): Any? {
    restartWith(composer, changed) {
        TrackRow(track, current, onClick = { onClick() })
    }
    return Unit
}
