/*
 * Holds the full argument set of a PlayerTopBar call, three changed masks included, and on each
 * invoke calls PlayerTopBar again with those stored values and the composer it receives.
 */
package id.zalvevo.ui

import androidx.compose.runtime.Composer
import id.zalvevo.player.PlayerUiState
import kotlinx.coroutines.flow.StateFlow

public class PlayerUiLambda9(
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
   * The first mask is ORed with 1, so 2 becomes 3, while changed1 and changed2 are forwarded
   * untouched.
   */
  override fun invoke(p1: Composer?, p2: Int) = PlayerTopBar(state, flow, title, onAction1,
      onAction2, onAction3, onSeek, onAction4, onAction5, onSeek2, onAction6, onAction7, onAction8,
      onAction9, p1, changed or 0b0001, changed1, changed2)
}
