/*
 * Captures one PlayerScreen call's arguments; each invoke repeats that call with the supplied
 * composer.
 */
package id.zalvevo.ui

import androidx.compose.runtime.Composer
import id.zalvevo.player.PlayerUiState
import kotlinx.coroutines.flow.StateFlow

public class PlayerUiLambda0(
    public val state: PlayerUiState,
    public val flow: StateFlow<*>,
    public val onAction1: () -> Unit,
    public val onAction2: () -> Unit,
    public val onAction3: () -> Unit,
    public val onSeek: (Long) -> Unit,
    public val onAction4: () -> Unit,
    public val changed: Int
) : Function2<Composer?, Int, Any?> {
  /**
   * Bit 0 of changed is set before it is passed on, so 6 becomes 7.
   */
  override fun invoke(p1: Composer?, p2: Int) = PlayerScreen(state, flow, onAction1, onAction2,
      onAction3, onSeek, onAction4,
      p1, changed or 0b0001)
}
