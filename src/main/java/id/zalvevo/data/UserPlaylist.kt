/*
 * A playlist the user made: its name (the key) and its tracks.
 */
package id.zalvevo.data

data class UserPlaylist(val name: String, val tracks: List<Track>)
