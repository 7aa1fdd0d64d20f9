/*
 * Bridges MediaController events into PlayerController: it mirrors isPlaying into the shared
 * state, moves the queue on once when a current-generation item ends, and hands playback errors to
 * the controller.
 */
package id.zalvevo.player

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController

/** Listener koneksi controller: error + akhir lagu + auto-next queue. */
class PlayerControllerConnectListener(
    private val controller: PlayerController,
    private val mediaController: MediaController,
) : Player.Listener {

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        controller._state.value = controller._state.value.copy(isPlaying = isPlaying)
        if (isPlaying) {
            // A successful start clears the auto-failure count and releases the wake lock.
            controller.consecutiveAutoFailures = 0
            controller.releaseWakeLock()
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState != Player.STATE_ENDED) return
        val ended = mediaController.currentMediaItem?.mediaId ?: return
        // lastEndedMediaId stops a repeated STATE_ENDED for the same item from advancing twice.
        if (ended == controller.lastEndedMediaId) return

        // Hanya lanjut bila mediaId milik generasi pemutaran saat ini
        val endedAttempt = controller.parseAttempt(ended)
        // The item's parsed generation must match the controller's, so endings from stale items
        // are ignored.
        val isKnownTrack = endedAttempt != null &&
            endedAttempt.first == controller.generation

        if (!isKnownTrack) return

        controller.lastEndedMediaId = ended
        controller.next(auto = true)
    }

    override fun onPlayerError(error: PlaybackException) {
        controller.handlePlayerError(mediaController, error)
    }
}
