/*
 * Captures every argument of a PlayerContent call, including three changed masks, and repeats that
 * call with the supplied composer each time it is invoked, reusing the same state, flow, title and
 * callbacks.
 */
package id.zalvevo.ui

import androidx.compose.runtime.Composer
import id.zalvevo.player.PlayerUiState
import kotlinx.coroutines.flow.StateFlow

public class PlayerUiLambda6(
    public val state: PlayerUiState,
    public val flow: StateFlow<*>,
    public val title: String,
    public val onAction1: () -> Unit,
    public val onAction2: () -> Unit,
    public val onAction3: () -> Unit,
    public val onSeek: (Long) -> Unit,
    public val onAction4: () -> Unit,
    public val onAction5: () -> Unit,
    public val onSeek2: (Long) -> Unit,
    public val onAction6: () -> Unit,
    public val onAction7: () -> Unit,
    public val onAction8: () -> Unit,
    public val onAction9: () -> Unit,
    public val changed: Int,
    public val changed1: Int,
    public val changed2: Int
) : Function2<Composer?, Int, Any?> {
  /**
   * Only the first mask gets bit 0 set, e.g. 4 becomes 5; changed1 and changed2 pass through
   * exactly as stored.
   */
  override fun invoke(p1: Composer?, p2: Int) = PlayerContent(state, flow, title, onAction1,
      onAction2, onAction3, onSeek, onAction4, onAction5, onSeek2, onAction6, onAction7, onAction8,
      onAction9, p1, changed or 0b0001, changed1, changed2)
}
