/*
 * This is an immutable snapshot of the player UI in which every field has a default, so
 * PlayerUiState() describes an idle, empty player with no current track, and copy() changes single
 * fields.
 */
package id.zalvevo.player

import id.zalvevo.data.StreamFormat
import id.zalvevo.data.Track

/** Snapshot UI player. */
data class PlayerUiState(
    val queue: List<Track> = emptyList(),
    val index: Int = -1,
    val contextLabel: String = "",
    val shuffle: Boolean = false,
    val repeat: RepeatMode = RepeatMode.OFF,
    val isPlaying: Boolean = false,
    val isLoading: Boolean = false,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val format: StreamFormat? = null,
    val error: String? = null,
    /** State playback player sebagai teks, default "IDLE". */
    val playbackState: String = "IDLE",
    /** Posisi yang sudah ter-buffer (ms). */
    val bufferedMs: Long = 0,
    /** Volume player, default 1. */
    val volume: Float = 1f,
    val playWhenReady: Boolean = false,
    /** Deadline sleep timer (ms), 0 = nonaktif. */
    val sleepEndsAtMs: Long = 0,
    /** Id lagu yang sedang di-download. */
    val downloadingIds: Set<String> = emptySet(),
    /** Player sedang menunggu jaringan. */
    val waitingForNetwork: Boolean = false,
    /** Arah perpindahan terakhir — 1 = maju, −1 = mundur. Default maju. */
    val direction: Int = 1,
) {
    /**
     * Resolves the playing track from queue and index, and returns null rather than throwing for
     * the default index -1, an empty queue, or any index past the end.
     */
    val current: Track? get() = queue.getOrNull(index)
}
