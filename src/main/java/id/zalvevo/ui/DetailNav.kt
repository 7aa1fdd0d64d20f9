/*
 * Declares the navigation and playback callbacks a detail or genre screen invokes; playQueue
 * defaults to no shuffle, starting at zero milliseconds.
 */
package id.zalvevo.ui

import id.zalvevo.data.Entity
import id.zalvevo.data.Track

/** Navigasi dari halaman detail/genre. */
interface DetailNav {
    fun back()
    fun openCollection(entity: Entity)
    fun openArtist(id: String)
    fun playQueue(tracks: List<Track>, index: Int, context: String, shuffle: Boolean = false, resumeMs: Long = 0L)
    fun openGenre(name: String, query: String)
}
