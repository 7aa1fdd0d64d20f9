/*
 * Captures every argument of a PlayerContent call, including three changed masks, and repeats that
 * call with the supplied composer each time it is invoked, reusing the same state, position flow,
 * format label and callbacks.
 */
package id.zalvevo.ui

import androidx.compose.runtime.Composer
import id.zalvevo.player.PlayerUiState
import kotlinx.coroutines.flow.StateFlow

class PlayerContentRestart(
    val state: PlayerUiState,
    val positionMs: StateFlow<Long>,
    val formatLabel: String,
    val onPlayPause: () -> Unit,
    val onNext: () -> Unit,
    val onPrev: () -> Unit,
    val onSeek: (Long) -> Unit,
    val onShuffle: () -> Unit,
    val onRepeat: () -> Unit,
    val onSeekEnd: (Long) -> Unit,
    val onQueue: () -> Unit,
    val onLyrics: () -> Unit,
    val onBack: () -> Unit,
    val onDownload: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int
) : Function2<Composer?, Int, Any?> {
  /**
   * Only the first mask gets bit 0 set, e.g. 4 becomes 5; changed1 and changed2 pass through
   * exactly as stored.
   */
  override fun invoke(composer: Composer?, changedMask: Int) = PlayerContent(state, positionMs, formatLabel,
      onPlayPause, onNext, onPrev, onSeek, onShuffle, onRepeat, onSeekEnd, onQueue, onLyrics, onBack,
      onDownload, composer, changed or 0b0001, changed1, changed2)
}
