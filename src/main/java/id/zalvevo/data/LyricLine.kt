/*
 * Pairs a lyric's text with its time position in milliseconds.
 */
package id.zalvevo.data

data class LyricLine(val timeMs: Long, val text: String)
