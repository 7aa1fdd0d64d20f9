/*
 * Bundles the current screen, the navigation handler, the player controller and its observed
 * state, the selected tab and the back stack so one object can render the app body. Calling it
 * with the scaffold's padding draws a padded box whose content animates between screens, picking
 * the transition from the type of the incoming screen, and hands every bundled value on to
 * ScreenContent for the screen being shown.
 */
package id.zalvevo.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import id.zalvevo.player.PlayerController
import id.zalvevo.player.PlayerUiState

// Scaffold body of the app: holds what the animated screen host needs.
internal class ZalvevoAppContent(
    val screen: Screen,
    val nav: ZalvevoAppNav,
    val controller: PlayerController,
    val state: State<PlayerUiState>,
    val tab: MutableState<Tab>,
    val stack: MutableState<List<Screen>>,
)

/**
 * The operator form lets a caller render the body as content(pad).
 */
@Composable
internal operator fun ZalvevoAppContent.invoke(pad: PaddingValues) {
    /**
     * Applying the scaffold padding keeps screens clear of the scaffold's bars.
     */
    Box(
        Modifier
            .fillMaxSize()
            .padding(pad),
        contentAlignment = Alignment.TopStart,
    ) {
        // The switch is keyed on screen, so the outgoing and incoming screens are both composed
        // during a transition; the content lambda must use target, not screen, or both would draw
        // the new screen.
        AnimatedContent(
            targetState = screen,
            transitionSpec = {
                when (targetState) {
                    is Screen.Lyrics ->
                        slideInVertically { it } + fadeIn(initialAlpha = 0f) togetherWith
                            // The offset lambda receives the full height, so lyrics rise from
                            // below and the leaving screen drops off the bottom.
                            slideOutVertically { it } + fadeOut(targetAlpha = 0f)

                    is Screen.Queue ->
                        slideInHorizontally { it } + fadeIn(initialAlpha = 0f) togetherWith
                            // Queue slides in from one full width to the right.
                            slideOutHorizontally { it } + fadeOut(targetAlpha = 0f)

                    is Screen.Player ->
                        slideInVertically { it / 3 } + fadeIn(initialAlpha = 0f) + scaleIn(initialScale = 0.96f) togetherWith
                            // Player starts a third of its height lower at 96% scale, while the
                            // old screen only fades.
                            fadeOut(targetAlpha = 0f)

                    else ->
                        fadeIn(initialAlpha = 0f) +
                            slideInHorizontally { it / 8 } togetherWith
                            // Other screens start one eighth of the width over, e.g. 1080 px wide
                            // gives 135 px.
                            fadeOut(targetAlpha = 0f)
                }
            },
            label = "screen",
        ) { target ->
            ScreenContent(target, nav, controller, state, tab, stack)
        }
    }
}
