/*
 * Lays out the bottom area of the app as a vertical column: a mini player for the current track,
 * then a navigation bar of tabs. It reads the player's UI state and holds the shared back stack
 * and tab selection as Compose state. Its callbacks either call the player controller or write new
 * values into those state holders, so any composable reading them recomposes.
 */
package id.zalvevo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import id.zalvevo.data.Prefs
import id.zalvevo.player.PlayerController
import id.zalvevo.player.PlayerUiState

internal class ZalvevoAppBottomBar internal constructor(
    private val screen: Screen,
    private val controller: PlayerController,
    private val playerState: State<PlayerUiState>,
    private val stackState: MutableState<List<Screen>>,
    private val tabState: MutableState<Tab>,
) {
    @Composable
    operator fun invoke() {
        Column {
            val cur = playerState.value.current
            // The mini player is hidden while the full player or the lyrics are on screen.
            if (cur != null && screen !is Screen.Player && screen !is Screen.Lyrics) {
                MiniPlayer(
                    track = cur,
                    formatBadge = if (Prefs.showBadge) playerState.value.format?.badge else null,
                    isPlaying = playerState.value.isPlaying,
                    isLoading = playerState.value.isLoading,
                    waitingForNetwork = playerState.value.waitingForNetwork,
                    positionMs = controller.positionMs,
                    durationMs = playerState.value.durationMs,
                    onPlayPause = { controller.toggle() },
                    onNext = { controller.next() },
                    onPrev = { controller.previous() },
                    onOpen = { stackState.value = stackState.value + Screen.Player },
                    transitionDirection = playerState.value.direction,
                )
            }
            // The bar is shown only on the tab screen, and every other screen gets no bar.
            if (screen is Screen.Tabs) {
                NavigationBar(containerColor = Color.Transparent, tonalElevation = 0.dp) {
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each enum entry gets one item, in declaration order, with its icon and
                        // label; tapping one sets the shared tab, and the selected flag follows
                        // that value.
                        Tab.entries.forEach { t ->
                            NavigationBarItem(
                                selected = tabState.value == t,
                                onClick = { tabState.value = t },
                                icon = { Icon(t.icon, null) },
                                label = { Text(t.label) },
                            )
                        }
                    }
                }
            }
        }
    }
}
