/*
 * Groups search hits by kind, and every list defaults to empty.
 */
package id.zalvevo.data

/** Hasil pencarian terkelompok per bagian. */
data class SearchResults(
    val songs: List<Track> = emptyList(),
    val artists: List<Entity> = emptyList(),
    val albums: List<Entity> = emptyList(),
    val playlists: List<Entity> = emptyList(),
) {
    /**
     * This is true only when all four lists are empty.
     */
    val isEmpty get() = songs.isEmpty() && artists.isEmpty() && albums.isEmpty() && playlists.isEmpty()
}
