/*
 * Stores fifteen values, including a Track, the position flow and four no-argument callbacks. On
 * invocation it forwards them unchanged to the ControlRow overload that takes a composer, followed
 * by the composer and change mask.
 */
package id.zalvevo.ui

import androidx.compose.runtime.Composer
import id.zalvevo.data.Track
import kotlinx.coroutines.flow.StateFlow

class ControlRowRestart(
    val track: Track,
    val formatBadge: String,
    val isPlaying: Boolean,
    val isLoading: Boolean,
    val waitingForNetwork: Boolean,
    val positionMs: StateFlow<Long>,
    val durationMs: Long,
    val onPlayPause: () -> Unit,
    val onNext: () -> Unit,
    val onPrev: () -> Unit,
    val onOpen: () -> Unit,
    val transitionDirection: Int,
    val changed: Int,
    val changed1: Int,
    val changed2: Int
) : Function2<Composer?, Int, Any?> {

    /**
     * Arguments keep the field order, from track to changed2.
     */
    override fun invoke(composer: Composer?, changedMask: Int): Any? {
        return ControlRow(
            track, formatBadge, isPlaying, isLoading, waitingForNetwork, positionMs, durationMs,
            onPlayPause, onNext, onPrev, onOpen,
            transitionDirection, changed, changed1, changed2,
            composer, changedMask
        )
    }
}
