/*
 * Orders audio formats for playback: highest bitrate first, with AAC streams ahead of the others
 * when AAC is preferred.
 */
package id.zalvevo.player

import id.zalvevo.data.StreamFormat

object AudioFormatSelector {
    fun ranked(formats: List<StreamFormat>, preferAac: Boolean): List<StreamFormat> =
        formats.sortedWith(
            compareByDescending<StreamFormat> { preferAac && it.badge.startsWith("AAC") }
                .thenByDescending { it.bitrate },
        )
}
