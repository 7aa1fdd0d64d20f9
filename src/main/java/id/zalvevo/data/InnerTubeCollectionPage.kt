/*
 * Fetches an album or playlist browse response and builds a CollectionPage from the first
 * responsive header and the track shelves. The header supplies the title, subtitle, artist and
 * cover. Each parsed track receives the artist name, cover URL and artist id.
 */
package id.zalvevo.data

import org.json.JSONArray
import org.json.JSONObject

/** Collection page (album / playlist / single / EP). */
internal suspend fun innerTubeCollectionPage(browseId: String): CollectionPage {
    val json = InnerTube.musicPost("browse", JSONObject().put("browseId", browseId))
    val header = mutableListOf<JSONObject>()
    InnerTube.collectNamed(json, "musicResponsiveHeaderRenderer", header)
    val h = header.firstOrNull()
    val title = InnerTube.runsOf(h?.optJSONObject("title"))
    // Non-empty parts are joined, so "A" and "B" give "A • B". Two empty parts give an empty
    // subtitle.
    val subtitle = listOf(
        InnerTube.runsOf(h?.optJSONObject("subtitle")),
        InnerTube.runsOf(h?.optJSONObject("secondSubtitle")),
    ).filter { it.isNotEmpty() }.joinToString(" • ")
    val straplineRuns = h?.optJSONObject("straplineTextOne")?.optJSONArray("runs")
    // The artist is taken only from the first strapline run, and a missing run gives an empty
    // name.
    val artistName = straplineRuns?.optJSONObject(0)?.optString("text") ?: ""
    val artistId = straplineRuns?.optJSONObject(0)?.optJSONObject("navigationEndpoint")
        ?.optJSONObject("browseEndpoint")?.optString("browseId")
    val coverUrl = InnerTube.thumbUrl(h?.optJSONObject("thumbnail"))
    val tracks = mutableListOf<JSONObject>()
    InnerTube.collectNamed(json, "musicPlaylistShelfRenderer", tracks)
    // The plain music shelf is used only when no playlist shelf exists.
    if (tracks.isEmpty()) InnerTube.collectNamed(json, "musicShelfRenderer", tracks)
    // Tracks from all matched shelves are merged, and for duplicate ids the first occurrence is
    // kept.
    val trackList = tracks.flatMap { sh ->
        val arr = sh.optJSONArray("contents") ?: JSONArray()
        (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.optJSONObject("musicResponsiveListItemRenderer")
                ?.let { InnerTube.parseTrack(it, artistName, coverUrl, artistId) }
        }
    }.distinctBy { it.id }
    return CollectionPage(
        id = browseId,
        title = title.ifEmpty { "Album" },
        subtitle = subtitle,
        artist = artistName,
        artistId = artistId,
        artworkUrl = coverUrl,
        tracks = trackList,
    )
}
