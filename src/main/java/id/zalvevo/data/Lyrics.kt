/*
 * Looks up lyrics for a Track on LRCLIB by artist and title, on the IO dispatcher, and turns the
 * JSON reply into a LyricsResult. Timestamped text is parsed by parseLrc, and plain text becomes
 * lines at time 0. Results are kept in a cache keyed by track id.
 */
package id.zalvevo.data

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Lirik dari LRCLIB (https://lrclib.net).
 * Coba lirik ber-timestamp (synced), fallback ke lirik biasa (plain).
 */
object Lyrics {
    // Cache per-lagu agar tidak mengulang panggilan jaringan. Hasil null juga
    // disimpan, tapi lagu tanpa lirik tetap dicari ulang pada panggilan berikut.
    private val cache = mutableMapOf<String, LyricsResult?>()

    suspend fun fetch(track: Track): LyricsResult? = withContext(Dispatchers.IO) {
        synchronized(cache) { cache[track.id] }?.let { return@withContext it }

        // Any exception becomes null, and that null is cached below. This covers network errors, a
        // non-JSON or empty body, and a number too large for Long in parseLrc.
        val result = runCatching {
            val artist = URLEncoder.encode(track.artist, "UTF-8")
            val title = URLEncoder.encode(track.title, "UTF-8")
            val url = "https://lrclib.net/api/get?artist_name=$artist&track_name=$title"
            val req = Request.Builder().url(url)
                .header("User-Agent", "Zalvevo/0.9.0 (personal music player)").build()
            InnerTube.httpClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val json = JSONObject(resp.body?.string() ?: "")
                // optString membaca JSON null sebagai teks "null"
                val synced = if (json.isNull("syncedLyrics")) "" else json.optString("syncedLyrics")
                val plain = if (json.isNull("plainLyrics")) "" else json.optString("plainLyrics")
                when {
                    // Synced text wins even when parseLrc finds no timestamped lines, which gives
                    // an empty synced result.
                    synced.isNotBlank() -> LyricsResult(parseLrc(synced), true)
                    plain.isNotBlank() -> LyricsResult(
                        plain.lines().filter { it.isNotBlank() }.map { LyricLine(0L, it.trim()) }, false
                    )
                    else -> null
                }
            }
        }.getOrNull()

        // mutableMapOf keeps insertion order, so the first key is the oldest entry, and the cache
        // stays at 20.
        synchronized(cache) {
            if (cache.size >= 20) cache.remove(cache.keys.first()) // batasi memori
            cache[track.id] = result
        }
        result
    }

    // Format LRC: baris "[mm:ss.xx]teks", boleh beberapa timestamp per baris.
    fun parseLrc(lrc: String): List<LyricLine> {
        // The groups are minutes, seconds, and an optional fraction after '.' or ':'.
        val re = Regex("\\[(\\d+):(\\d+)(?:[.:](\\d+))?]")
        val out = mutableListOf<LyricLine>()
        for (line in lrc.lines()) {
            val matches = re.findAll(line).toList()
            if (matches.isEmpty()) continue
            val text = line.replace(re, "").trim()
            if (text.isEmpty()) continue
            for (m in matches) {
                val min = m.groupValues[1].toLong()
                val sec = m.groupValues[2].toLong()
                // The fraction is scaled to milliseconds: "34" becomes 340, so [01:02.34] gives
                // (1*60+2)*1000+340 = 62340.
                val frac = m.groupValues[3].padEnd(3, '0').take(3).toLongOrNull() ?: 0L
                out += LyricLine((min * 60 + sec) * 1000 + frac, text)
            }
        }
        // The sort is stable, so lines that share a timestamp keep their order in the file.
        return out.sortedBy { it.timeMs }
    }
}
