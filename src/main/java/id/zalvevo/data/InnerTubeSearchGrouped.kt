/*
 * Builds grouped search results from two requests: a song search and a raw `search` response that
 * is walked for entities. Card shelves are read first and only feed artists. Shelf items are then
 * sorted into artists, albums or playlists by the page type of their browse endpoint. Each list is
 * deduplicated by browse id and capped in length.
 */
package id.zalvevo.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Search via InnerTube `search`, split into grouped sections.
 *  Songs come from [InnerTube.search] (an empty list if it fails);
 *  artists/albums/playlists are harvested from the `search` response's shelves+cards. */
internal suspend fun InnerTube.searchGrouped(query: String): SearchResults = withContext(Dispatchers.IO) {
    // Any exception from the song search becomes an empty list, so the entity sections can still
    // be returned.
    val songs = runCatching { InnerTube.search(query) }.getOrDefault(emptyList())

    // A failure in this request is not caught, so the whole call throws.
    val tree = InnerTube.musicPost("search", JSONObject().put("query", query))
    val items = ArrayList<JSONObject>()
    InnerTube.collectRenderers(tree, items)

    val artists = ArrayList<Entity>()
    val albums = ArrayList<Entity>()
    val playlists = ArrayList<Entity>()

    // Top-result cards (musicCardShelfRenderer); only artist cards are kept.
    val cards = ArrayList<JSONObject>()
    InnerTube.collectNamed(tree, "musicCardShelfRenderer", cards)
    for (c in cards) {
        val title = c.optJSONObject("title")?.optJSONArray("runs")
        val name = title?.optJSONObject(0)?.optString("text").orEmpty()
        val ep = title?.optJSONObject(0)?.optJSONObject("navigationEndpoint")?.optJSONObject("browseEndpoint")
        val pageType = ep?.optJSONObject("browseEndpointContextSupportedConfigs")
            ?.optJSONObject("browseEndpointContextMusicConfig")?.optString("pageType").orEmpty()
        // Cards with no title text are dropped before their page type is even checked.
        if (name.isEmpty()) continue
        if (pageType == "MUSIC_PAGE_TYPE_ARTIST") {
            // The page type can only equal the artist type when the browse endpoint was found, so
            // `ep` is non-null here.
            artists += Entity(
                id = ep!!.optString("browseId"), title = name,
                subtitle = c.optJSONObject("subtitle").runsOf(),
                artworkUrl = c.optJSONObject("thumbnail").thumbUrl(),
                type = EntityType.ARTIST
            )
        }
    }

    // Shelf artists/albums/playlists with a typed browse endpoint.
    for (item in items) {
        val ep = item.optJSONObject("navigationEndpoint")?.optJSONObject("browseEndpoint") ?: continue
        val pageType = ep.optJSONObject("browseEndpointContextSupportedConfigs")
            ?.optJSONObject("browseEndpointContextMusicConfig")?.optString("pageType").orEmpty()
        // Items with any other page type, or none, are skipped, including ones with no typed
        // endpoint.
        val type = when (pageType) {
            "MUSIC_PAGE_TYPE_ARTIST" -> EntityType.ARTIST
            "MUSIC_PAGE_TYPE_ALBUM" -> EntityType.ALBUM
            "MUSIC_PAGE_TYPE_PLAYLIST" -> EntityType.PLAYLIST
            else -> continue
        }
        val cols = item.optJSONArray("flexColumns") ?: continue
        // The first flex column holds the name and the second holds the subtitle.
        val name = cols.optJSONObject(0).runsText().trim()
        if (name.isEmpty()) continue
        val entity = Entity(
            id = ep.optString("browseId"), title = name,
            subtitle = cols.optJSONObject(1).runsText(),
            artworkUrl = item.optJSONObject("thumbnail").thumbUrl(),
            type = type
        )
        // Card artists were added first, so when a shelf item has the same id, the card's entry is
        // the one `distinctBy` keeps.
        when (type) {
            EntityType.ARTIST -> artists += entity
            EntityType.ALBUM -> albums += entity
            EntityType.PLAYLIST -> playlists += entity
        }
    }

    // `distinctBy` keeps the first entry per id and `take` then caps the list; for example, 12
    // albums with 2 repeated ids give 10 unique albums, and all 10 are kept.
    SearchResults(
        songs = songs,
        artists = artists.distinctBy { it.id }.take(8),
        albums = albums.distinctBy { it.id }.take(10),
        playlists = playlists.distinctBy { it.id }.take(10)
    )
}
