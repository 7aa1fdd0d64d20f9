/*
 * Maps each Screen value to its composable and wires player state and controller actions into it.
 * The caller owns the shared state holders: playerState supplies the track and UI state, tabState
 * selects the tab inside the Tabs screen, and stackState is passed to push and back so screen
 * callbacks can change the navigation stack.
 */
package id.zalvevo.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import id.zalvevo.data.Prefs
import id.zalvevo.player.PlayerController
import id.zalvevo.player.PlayerUiState

// Isi tiap layar di dalam AnimatedContent. Lambdanya distabilkan lewat
// remember(controller), jadi tidak dibuat ulang di tiap recompose.
internal class AnimatedScreenContent(
    private val nav: DetailNav,
    private val controller: PlayerController,
    private val playerState: State<PlayerUiState>,
    private val tabState: MutableState<Tab>,
    private val stackState: MutableState<List<Screen>>,
) {
    /**
     * Runs as an extension on AnimatedContentScope, so it can only be called from inside an
     * AnimatedContent content block.
     */
    @Composable
    fun AnimatedContentScope.Render(scr: Screen) {
        when (scr) {
            is Screen.Lyrics -> {
                // Reading playerState.value here makes this branch recompose whenever the player
                // UI state changes.
                val s = playerState.value
                val positionMs = controller.positionMs
                // Keyed on controller, so the lambda is rebuilt only if a different controller
                // instance arrives and is never left calling a stale one.
                val onPlayPause = remember(controller) { { controller.toggle() } }
                val onNext = remember(controller) { { controller.next() } }
                val onPrev = remember(controller) { { controller.previous() } }
                val onSeek = remember(controller) { { ms: Long -> controller.seekTo(ms) } }
                // Has no key, so this lambda is kept for as long as this call site stays in
                // composition.
                val onBack = remember { { back(stackState) } }
                LyricsScreen(s, positionMs, onPlayPause, onNext, onPrev, onSeek, onBack)
            }

            is Screen.Tabs -> AnimatedContent(
                targetState = tabState.value,
                transitionSpec = { (fadeIn() + slideInHorizontally { it / 10 }) togetherWith fadeOut() },
                label = "tab",
            ) { tab ->
                TabContent(tab, playerState, controller, nav, tabState)
            }

            is Screen.Artist -> ArtistScreen(
                artistId = scr.id,
                nav = nav,
                currentTrackId = playerState.value.current?.id,
            )

            is Screen.Collection -> CollectionScreen(
                entity = scr.entity,
                nav = nav,
                currentTrackId = playerState.value.current?.id,
            )

            is Screen.Genre -> GenreScreen(
                name = scr.name,
                query = scr.query,
                nav = nav,
                currentTrackId = playerState.value.current?.id,
            )

            is Screen.Queue -> {
                val s = playerState.value
                val onPlayIndex = remember(controller) { { i: Int -> controller.playIndex(i) } }
                val onBack = remember { { back(stackState) } }
                // Opening an artist from the queue pushes Screen.Artist with that id onto
                // stackState.
                val onArtistClick = remember { { id: String -> push(stackState, Screen.Artist(id)) } }
                QueueScreen(
                    state = s,
                    onPlayIndex = onPlayIndex,
                    onBack = onBack,
                    onArtistClick = onArtistClick,
                )
            }

            is Screen.Player -> {
                val s = playerState.value
                val positionMs = controller.positionMs
                // The label is shown only when Prefs.showBadge is on and the state carries a
                // format; otherwise null is passed.
                val badge = if (Prefs.showBadge) playerState.value.format?.badge else null
                val onPlayPause = remember(controller) { { controller.toggle() } }
                val onNext = remember(controller) { { controller.next() } }
                val onPrev = remember(controller) { { controller.previous() } }
                val onSeek = remember(controller) { { ms: Long -> controller.seekTo(ms) } }
                val onShuffle = remember(controller) { { controller.toggleShuffle() } }
                val onRepeat = remember(controller) { { controller.cycleRepeat() } }
                val onArtistClick = remember { { id: String -> push(stackState, Screen.Artist(id)) } }
                val onQueueClick = remember { { push(stackState, Screen.Queue) } }
                val onLyricsClick = remember { { push(stackState, Screen.Lyrics) } }
                val onBack = remember { { back(stackState) } }
                // The lambda reads playerState.value when it is clicked, not when it is composed.
                // It therefore downloads the track playing at click time and does nothing if no
                // track is current.
                val onDownload = remember(playerState, controller) {
                    { playerState.value.current?.let { controller.download(it) } }
                }
                PlayerScreen(
                    state = s,
                    positionMs = positionMs,
                    formatLabel = badge,
                    onPlayPause = onPlayPause,
                    onNext = onNext,
                    onPrev = onPrev,
                    onSeek = onSeek,
                    onShuffle = onShuffle,
                    onRepeat = onRepeat,
                    onArtistClick = onArtistClick,
                    onQueueClick = onQueueClick,
                    onLyricsClick = onLyricsClick,
                    onBack = onBack,
                    onDownload = onDownload,
                )
            }
        }
    }
}
