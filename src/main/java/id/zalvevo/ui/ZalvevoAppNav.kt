/*
 * Adapts DetailNav to the shared back stack, so screen pushes and back steps change stack and
 * playback goes to the controller.
 */
package id.zalvevo.ui

import androidx.compose.runtime.MutableState

import id.zalvevo.data.Entity
import id.zalvevo.data.Track
import id.zalvevo.player.PlayerController

internal class ZalvevoAppNav(
    val stack: MutableState<List<Screen>>,
    val controller: PlayerController,
) : DetailNav {
    /**
     * Each open call wraps its arguments in a new screen and hands it to push.
     */
    override fun openArtist(id: String) = stack.push(Screen.Artist(id))

    override fun openCollection(entity: Entity) = stack.push(Screen.Collection(entity))

    override fun openGenre(name: String, query: String) = stack.push(Screen.Genre(name, query))

    /**
     * All arguments pass through unchanged.
     */
    override fun playQueue(tracks: List<Track>, index: Int, context: String, shuffle: Boolean, resumeMs: Long) {
        controller.playQueue(tracks, index, context, shuffle, resumeMs)
    }

    override fun back() = stack.back()
}
