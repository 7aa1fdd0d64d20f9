/*
 * Captures one PlayerScreen call's arguments; each invoke repeats that call with the supplied
 * composer.
 */
package id.zalvevo.ui

import androidx.compose.runtime.Composer
import id.zalvevo.player.PlayerUiState
import kotlinx.coroutines.flow.StateFlow

class PlayerScreenRestart(
    val state: PlayerUiState,
    val positionMs: StateFlow<Long>,
    val onPlayPause: () -> Unit,
    val onNext: () -> Unit,
    val onPrev: () -> Unit,
    val onSeek: (Long) -> Unit,
    val onBack: () -> Unit,
    val changed: Int
) : Function2<Composer?, Int, Any?> {
  /**
   * Bit 0 of changed is set before it is passed on, so 6 becomes 7.
   */
  override fun invoke(composer: Composer?, changedMask: Int) = PlayerScreen(state, positionMs, onPlayPause, onNext,
      onPrev, onSeek, onBack,
      composer, changed or 0b0001)
}
