/*
 * Holds the full argument set of a PlayerTopBar call, three changed masks included, and on each
 * invoke calls PlayerTopBar again with those stored values and the composer it receives.
 */
package id.zalvevo.ui

import androidx.compose.runtime.Composer
import id.zalvevo.player.PlayerUiState
import kotlinx.coroutines.flow.StateFlow

class PlayerTopBarRestart(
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
   * The first mask is ORed with 1, so 2 becomes 3, while changed1 and changed2 are forwarded
   * untouched.
   */
  override fun invoke(composer: Composer?, changedMask: Int) = PlayerTopBar(state, positionMs, formatLabel,
      onPlayPause, onNext, onPrev, onSeek, onShuffle, onRepeat, onSeekEnd, onQueue, onLyrics, onBack,
      onDownload, composer, changed or 0b0001, changed1, changed2)
}
