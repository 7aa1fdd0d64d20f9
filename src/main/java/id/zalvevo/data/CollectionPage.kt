/*
 * Collection screen data: title texts, credited artist with an optional id, optional artwork and
 * its tracks.
 */
package id.zalvevo.data

data class CollectionPage(
    val id: String,
    val title: String,
    val subtitle: String = "",
    val artist: String = "",
    val artistId: String? = null,
    val artworkUrl: String? = null,
    val tracks: List<Track> = emptyList(),
)
