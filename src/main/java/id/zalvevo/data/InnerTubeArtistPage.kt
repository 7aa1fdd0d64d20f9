/*
 * Fetches an artist's browse response and turns it into an ArtistPage by searching the whole JSON
 * tree for named renderers. Header text and banner come from the first header renderer found. Top
 * songs come from the first music shelf, and titled sections come from every carousel shelf. The
 * result is built from the header name, which is also handed to each parsed track.
 */
package id.zalvevo.data

import org.json.JSONObject

/**
 * Artist page: browse the given id, then parse the music shelf ("songs") on the page
 * plus the carousel shelves.
 */
internal suspend fun innerTubeArtistPage(browseId: String): ArtistPage {
    val json = InnerTube.musicPost("browse", JSONObject().put("browseId", browseId))
    // Prefer musicImmersiveHeaderRenderer, fall back to musicVisualHeaderRenderer.
    val headers = mutableListOf<JSONObject>()
    InnerTube.collectNamed(json, "musicImmersiveHeaderRenderer", headers)
    // The visual header is searched only when no immersive header exists anywhere in the response.
    if (headers.isEmpty()) InnerTube.collectNamed(json, "musicVisualHeaderRenderer", headers)
    val header = headers.firstOrNull()
    val name = InnerTube.runsOf(header?.optJSONObject("title"))
    val description = InnerTube.runsOf(header?.optJSONObject("description"))
    val thumbRaw = InnerTube.thumbUrl(header?.optJSONObject("thumbnail"))
    // Forces a larger banner size, so a URL containing "=w540-h225" ends up with "=w1200-h675". A
    // URL without that pattern is left unchanged, and a null URL stays null.
    val thumb = thumbRaw?.replace(Regex("=w\\d+-h\\d+"), "=w1200-h675")
    // Songs: the page-level music shelf.
    val songs = mutableListOf<JSONObject>()
    InnerTube.collectNamed(json, "musicShelfRenderer", songs)
    // Only the first music shelf found is used, and any later ones are ignored.
    val songList = songs.firstOrNull()
    val songArr = songList?.optJSONArray("contents")
    // Entries that are not list-item renderers, or that parseTrack rejects, are dropped.
    val topSongs = if (songList != null && songArr != null) (0 until songArr.length()).mapNotNull { i ->
        songArr.optJSONObject(i)?.optJSONObject("musicResponsiveListItemRenderer")
            ?.let { InnerTube.parseTrack(it, name, artistBrowseId = browseId) }
    } else emptyList()
    // Carousel shelves become titled entity sections.
    val shelves = mutableListOf<JSONObject>()
    InnerTube.collectNamed(json, "musicCarouselShelfRenderer", shelves)
    val sections = shelves.mapNotNull { sh ->
        val title = InnerTube.runsOf(
            sh.optJSONObject("header")?.optJSONObject("musicCarouselShelfBasicHeaderRenderer")?.optJSONObject("title"),
        )
        val arr = sh.optJSONArray("contents") ?: return@mapNotNull null
        val items = (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.optJSONObject("musicTwoRowItemRenderer")?.let(InnerTube::parseTwoRow)
        }.distinctBy { it.id }
        // A shelf is dropped when its header title is empty or when none of its items parse.
        if (title.isEmpty() || items.isEmpty()) null else EntitySection(title, items)
    }
    return ArtistPage(
        id = browseId,
        name = name.ifEmpty { "Artis" },
        description = description,
        artworkUrl = thumb,
        topSongs = topSongs.distinctBy { it.id },
        sections = sections,
    )
}
