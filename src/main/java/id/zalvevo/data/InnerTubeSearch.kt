/*
 * Runs a music search through the web remix endpoint, keeps the visitor data the response returns,
 * gathers renderer nodes from the JSON and turns them into tracks.
 */
package id.zalvevo.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun InnerTube.search(query: String): List<Track> = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("context", webRemixContext())
        .put("query", query)
        .put("params", "EgWKAQIIAWoMEA4QChADEAQQCRAF")
    val response = postJson(
        "https://music.youtube.com/youtubei/v1/search?key=YOUR_INNERTUBE_API_KEY&prettyPrint=false",
        body,
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/131.0 Safari/537.36"
    )
    setVisitorData(response.optJSONObject("responseContext")?.optString("visitorData"))
    val nodes = mutableListOf<JSONObject>()
    collectRenderers(response, nodes)
    // Nodes that `parseTrack` maps to null are dropped, and only the first track for each id is
    // kept.
    nodes.mapNotNull { parseTrack(it) }.distinctBy { it.id }
}
