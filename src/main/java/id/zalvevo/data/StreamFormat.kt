/*
 * One audio stream of a track: itag, mime type, bitrate and direct URL, with the loudness and the
 * client (name and user agent) that gave it. badge is the short label the player shows.
 */
package id.zalvevo.data

data class StreamFormat(
    val itag: Int,
    val mime: String,
    val bitrate: Int,
    val url: String,
    val loudnessDb: Double? = null,
    val clientName: String = "",
    val userAgent: String = "",
) {
    val isOpus: Boolean get() = mime.contains("opus", ignoreCase = true)

    /** "OPUS 160k", "AAC 128k"; the offline file shows "OFFLINE". */
    val badge: String get() {
        val codec = when {
            isOpus -> "OPUS"
            mime.contains("mp4a", ignoreCase = true) || mime.startsWith("audio/mp4") -> "AAC"
            else -> mime.substringAfter('/').substringBefore(';').uppercase()
        }
        return if (bitrate > 0) "$codec ${bitrate / 1000}k" else codec
    }
}
