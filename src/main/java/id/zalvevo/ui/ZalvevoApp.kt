/*
 * Root of the interface: holds the back stack and tab state, connects the player controller and
 * lays out the scaffold with the screen host as body and the mini player plus tab bar at the
 * bottom. Also holds the screen/tab hosts and the push/back helpers on the back stack.
 */
package id.zalvevo.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import id.zalvevo.player.PlayerController
import id.zalvevo.player.PlayerUiState

@Composable
fun ZalvevoApp() {
    val context = LocalContext.current
    val controller = remember { PlayerController.get(context) }
    LaunchedEffect(controller) { controller.connect() }
    val state = controller.state.collectAsState()
    val stack = remember { mutableStateOf<List<Screen>>(listOf(Screen.Tabs)) }
    val tab = remember { mutableStateOf(Tab.HOME) }
    val nav = remember(controller) { ZalvevoAppNav(stack, controller) }
    val screen = stack.value.last()
    BackHandler(enabled = stack.value.size > 1) { nav.back() }
    Scaffold(
        containerColor = bg,
        bottomBar = { ZalvevoAppBottomBar(screen, controller, state, stack, tab).invoke() },
    ) { pad ->
        ZalvevoAppContent(screen, nav, controller, state, tab, stack).invoke(pad)
    }
}

@Composable
internal fun AnimatedContentScope.ScreenContent(
    screen: Screen,
    nav: ZalvevoAppNav,
    controller: PlayerController,
    playerState: State<PlayerUiState>,
    tabState: MutableState<Tab>,
    stackState: MutableState<List<Screen>>,
) {
    val content = remember(nav, controller) { AnimatedScreenContent(nav, controller, playerState, tabState, stackState) }
    with(content) { Render(screen) }
}

@Composable
internal fun AnimatedContentScope.TabContent(
    tab: Tab,
    playerState: State<PlayerUiState>,
    controller: PlayerController,
    nav: DetailNav,
    tabState: MutableState<Tab>,
) {
    val content = remember(nav, controller) { ZalvevoAppTabContent(nav, controller, tabState, playerState) }
    content(this, tab)
}

internal fun push(stack: MutableState<List<Screen>>, screen: Screen) {
    stack.value = stack.value + screen
}

/** Buang layar teratas; root Tabs tidak pernah dibuang. */
internal fun back(stack: MutableState<List<Screen>>) {
    if (stack.value.size > 1) stack.value = stack.value.dropLast(1)
}

@JvmName("pushOn")
internal fun MutableState<List<Screen>>.push(screen: Screen) = push(this, screen)

@JvmName("backOn")
internal fun MutableState<List<Screen>>.back() = back(this)
