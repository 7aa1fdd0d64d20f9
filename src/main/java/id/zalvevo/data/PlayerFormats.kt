/*
 * Queries the player endpoint once per client from InnerTube.clients(), in list order, and pools
 * every audio adaptive format that has a direct URL. Each format is tagged with its client's name
 * and user agent. Every client's outcome adds a line to a diagnostics list, and an exception from
 * one client only adds its message before the loop moves on. The shared visitorData is sent as a
 * header when present and updated from each response.
 */
package id.zalvevo.data

import org.json.JSONArray
import org.json.JSONObject

/** Coba semua klien secara berurutan dan kumpulkan semua format audio ber-URL langsung. */
@Throws(InnerTube.InnerTubeException::class)
internal suspend fun playerFormats(videoId: String): InnerTube.PlayerResult {
    val diagnostics = mutableListOf<String>()
    val all = mutableListOf<StreamFormat>()
    // Loudness dari klien pertama yang menghasilkan format audio
    var firstLoudnessDb: Double? = null

    for (c in InnerTube.clients()) {
        try {
            val body = JSONObject()
                .put("context", JSONObject().put("client", c.client))
                .put("videoId", videoId)
                .put("contentCheckOk", true)
                .put("racyCheckOk", true)
                .put(
                    "playbackContext",
                    JSONObject().put(
                        "contentPlaybackContext",
                        JSONObject().put("html5Preference", "HTML5_PREF_WANTS"),
                    ),
                )
            val headers = mutableMapOf(
                "X-YouTube-Client-Name" to c.clientId,
                "X-YouTube-Client-Version" to c.client.optString("clientVersion"),
            )
            InnerTube.visitorData?.let { headers["X-Goog-Visitor-Id"] = it }
            val json = InnerTube.postJson(
                "https://${c.host}/youtubei/v1/player?key=YOUR_API_KEY&prettyPrint=false",
                body,
                c.ua,
                headers,
            )
            // This runs before the playability check, so even a non-OK response can refresh
            // visitorData for the clients that follow.
            InnerTube.setVisitorData(json.optJSONObject("responseContext")?.optString("visitorData"))

            val status = json.optJSONObject("playabilityStatus")
            val state = status?.optString("status") ?: ""
            // A missing playabilityStatus leaves state empty and is also skipped. The recorded
            // line is "name: STATE reason", trimmed, so an empty reason leaves no trailing space.
            if (state != "OK") {
                val reason = status?.optString("reason") ?: ""
                diagnostics += "${c.name}: $state $reason".trim()
                continue
            }

            // An OK response without streamingData is skipped without adding a diagnostic line.
            val streaming = json.optJSONObject("streamingData") ?: continue
            // optDouble yields NaN when loudnessDb is absent, and takeIf turns that NaN into null.
            val loudness = streaming.optJSONObject("audioConfig")
                ?.optDouble("loudnessDb")
                ?.takeIf { !it.isNaN() }

            val arr = streaming.optJSONArray("adaptiveFormats") ?: JSONArray()
            val audio = (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val mime = o.optString("mimeType")
                val url = o.optString("url")
                // optString gives an empty string for a missing url, so formats without a direct
                // URL are dropped here, along with every non-audio mime type.
                if (mime.startsWith("audio/") && url.isNotEmpty()) {
                    StreamFormat(
                        itag = o.optInt("itag"), mime = mime, bitrate = o.optInt("bitrate"),
                        url = url, loudnessDb = loudness, clientName = c.name, userAgent = c.ua,
                    )
                } else null
            }
            if (audio.isNotEmpty()) {
                diagnostics += "${c.name}: OK, ${audio.size} format audio"
                all += audio
                // Only a null value is replaced, so if the first client with audio has no
                // loudness, a later client's value can still fill it.
                if (firstLoudnessDb == null) firstLoudnessDb = loudness
            } else {
                diagnostics += "${c.name}: OK tapi tanpa format audio ber-URL langsung"
            }
        } catch (e: Exception) {
            diagnostics += "${c.name}: ${e.message}"
        }
    }

    // Only the most recent 80 entries are kept.
    InnerTube.lastDiagnostics = diagnostics.takeLast(80)
    // This is reached only when no client produced any audio format; the message joins every
    // diagnostic with " | ".
    if (all.isEmpty()) throw InnerTube.InnerTubeException(diagnostics.joinToString(" | "))
    return InnerTube.PlayerResult(all, firstLoudnessDb)
}
