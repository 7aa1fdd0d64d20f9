/*
 * One playable song: the video id, its texts, optional artwork and artist id, and its length.
 */
package id.zalvevo.data

data class Track(
    val id: String,
    val title: String,
    val artist: String,
    val artworkUrl: String? = null,
    val durationMs: Long = 0,
    val artistId: String? = null,
)
