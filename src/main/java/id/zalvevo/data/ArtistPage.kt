/*
 * Artist screen data: profile text, optional artwork, top tracks and further sections, with empty
 * defaults.
 */
package id.zalvevo.data

data class ArtistPage(
    val id: String,
    val name: String,
    val description: String = "",
    val artworkUrl: String? = null,
    val topSongs: List<Track> = emptyList(),
    val sections: List<EntitySection> = emptyList(),
)
