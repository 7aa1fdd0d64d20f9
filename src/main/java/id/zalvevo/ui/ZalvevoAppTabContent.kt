/*
 * Chooses the screen content for a given tab and passes each screen the shared detail navigator or
 * the player controller it needs. Home's browse-all action switches the shared tab to search, and
 * the library plays a local item through the controller by index.
 */
package id.zalvevo.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import id.zalvevo.player.PlayerController
import id.zalvevo.player.PlayerUiState

internal class ZalvevoAppTabContent internal constructor(private val nav: DetailNav, private val controller: PlayerController, private val tabState: MutableState<Tab>, private val playerState: State<PlayerUiState>) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, t: Tab) {
        // Every Tab constant has a branch and there is no else, so a new Tab entry must get a
        // branch here.
        when (t) {
            Tab.HOME -> {
                HomeScreen(nav = nav, onBrowseAll = { tabState.value = Tab.SEARCH })
            }
            Tab.SEARCH -> {
                SearchScreen(nav = nav)
            }
            Tab.LIBRARY -> {
                LibraryScreen(state = playerState.value, nav = nav, onPlayLocal = { controller.playIndex(it) })
            }
            Tab.SETTINGS -> {
                SettingsScreen(controller = controller)
            }
        }
    }
}
