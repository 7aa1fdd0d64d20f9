/*
 * The three kinds an Entity can be: artist, album, playlist.
 */
package id.zalvevo.data

enum class EntityType { ARTIST, ALBUM, PLAYLIST }
