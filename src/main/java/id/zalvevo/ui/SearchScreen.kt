/*
 * Search tab: suggestions while typing (SearchSuggestionsUpdate), recent searches kept in Prefs,
 * and the grouped results of searchGrouped: songs, artists, albums and playlists.
 */
package id.zalvevo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import id.zalvevo.data.Entity
import id.zalvevo.data.EntityType
import id.zalvevo.data.InnerTube
import id.zalvevo.data.Prefs
import id.zalvevo.data.SearchResults
import id.zalvevo.data.searchGrouped

/**
 * Typing writes queryState. After 250 ms without change, suggestions are fetched. Submitting the
 * field, a suggestion or a recent entry goes through runSearch, which fills results. Below the
 * field the body shows one branch: loading, then results, then suggestions, then recent searches.
 */
@Composable
fun SearchScreen(nav: DetailNav) {
    // Kept as MutableState holders rather than delegates because SearchSuggestionsUpdate receives
    // the holders themselves and reads or writes them after the delay.
    val queryState = remember { mutableStateOf("") }
    val suggestionsState = remember { mutableStateOf<List<String>>(emptyList()) }
    var results by remember { mutableStateOf<SearchResults?>(null) }
    // Last submitted query. It decides whether typed text still matches the shown results and
    // keeps suggestions from reappearing for it.
    var searched by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var recent by remember { mutableStateOf(Prefs.recentSearches) }
    val scope = rememberCoroutineScope()
    val query = queryState.value

    // Each change of query cancels the running effect, so the delay works as a debounce: only text
    // left unchanged for 250 ms reaches SearchSuggestionsUpdate.
    LaunchedEffect(query) {
        val q = query.trim()
        // Runs when the text is blank, or when it equals what was just searched because runSearch
        // writes the trimmed query back. Suggestions are cleared so they do not cover the results.
        if (q.isEmpty() || q == searched) { suggestionsState.value = emptyList(); return@LaunchedEffect }
        delay(250)
        SearchSuggestionsUpdate(q, queryState, suggestionsState).update()
    }

    fun runSearch(text: String) {
        val q = text.trim()
        if (q.isEmpty()) return
        queryState.value = q
        searched = q
        suggestionsState.value = emptyList()
        // Moves q to the front, drops any earlier entry equal to it ignoring case, and keeps at
        // most 10. With recent ["Kopi", "senja"] and q "Senja" the list becomes ["Senja", "Kopi"].
        recent = (listOf(q) + recent.filterNot { it.equals(q, true) }).take(10)
        Prefs.recentSearches = recent
        loading = true
        scope.launch {
            // A thrown search is replaced by SearchResults() built with its defaults, so no error
            // reaches the screen; loading is reset on both paths.
            results = runCatching { InnerTube.searchGrouped(q) }.getOrDefault(SearchResults())
            loading = false
        }
    }

    // Artists open by id through openArtist; every other entity type is handed whole to
    // openCollection.
    fun openEntity(e: Entity) = if (e.type == EntityType.ARTIST) nav.openArtist(e.id) else nav.openCollection(e)

    LazyColumn(Modifier.fillMaxSize().background(bg)) {
        item {
            Column(Modifier.padding(16.dp)) {
                Text("Cari", color = textHi, fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = titleFont)
                OutlinedTextField(
                    value = query,
                    onValueChange = { queryState.value = it; if (it.trim() != searched) results = null },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp).testTag("search"),
                    placeholder = { Text("Lagu, artis, album") },
                    leadingIcon = { Icon(Icons.Filled.Search, null) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { runSearch(query) }),
                )
            }
        }
        val res = results
        // Order decides: loading hides stale results, results hide suggestions, and recent
        // searches show only for a blank field. Non-blank text with neither results nor
        // suggestions leaves only the field.
        when {
            loading -> item { CircularProgressIndicator(Modifier.padding(24.dp), color = accent) }
            res != null -> {
                // Only when all four lists are empty does the single "no results" line appear,
                // quoting the searched text.
                if (res.songs.isEmpty() && res.artists.isEmpty() && res.albums.isEmpty() && res.playlists.isEmpty())
                    item { Text("Tidak ada hasil untuk \"$searched\"", color = textLo, modifier = Modifier.padding(16.dp)) }
                if (res.songs.isNotEmpty()) item { SectionTitle("Lagu") }
                itemsIndexed(res.songs, key = { _, t -> "song-" + t.id }) { i, t ->
                    TrackRow(t, false) { nav.playQueue(res.songs, i, searched) }
                }
                // Artists, albums and playlists share one layout, a heading over a horizontal card
                // row, and each is skipped when its list is empty.
                listOf("Artis" to res.artists, "Album" to res.albums, "Playlist" to res.playlists).forEach { (title, list) ->
                    if (list.isNotEmpty()) item {
                        SectionTitle(title)
                        LazyRow(contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            items(list, key = { it.id }) { e -> EntityCard(e) { openEntity(e) } }
                        }
                    }
                }
            }
            suggestionsState.value.isNotEmpty() -> items(suggestionsState.value) { s ->
                SearchRow(Icons.Filled.Search, s) { runSearch(s) }
            }
            query.isBlank() -> {
                if (recent.isNotEmpty()) item { SectionTitle("Pencarian terakhir") }
                items(recent) { s -> SearchRow(Icons.Filled.History, s) { runSearch(s) } }
            }
        }
    }
}

@Composable
internal fun SectionTitle(title: String) {
    // Internal because SettingsScreen reuses this heading style.
    Text(title, color = textHi, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(16.dp, 14.dp, 16.dp, 8.dp))
}

@Composable
private fun SearchRow(icon: androidx.compose.ui.graphics.vector.ImageVector, text: String, onClick: () -> Unit) {
    // Padding comes after clickable, so the padded area is part of the touch target too.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp, 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = textLo)
        Spacer(Modifier.width(14.dp))
        Text(text, color = textHi, fontSize = 15.sp)
    }
}

/** Kartu artis/album/playlist: sampul dan judul. */
@Composable
internal fun EntityCard(e: Entity, onClick: () -> Unit) {
    Column(Modifier.width(132.dp).clickable(onClick = onClick)) {
        // The third argument is 66 for artists, half the 132 size, and 12 for all other types.
        Artwork(e.artworkUrl, 132, if (e.type == EntityType.ARTIST) 66 else 12)
        Text(e.title, color = textHi, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, modifier = Modifier.padding(top = 6.dp))
        if (e.subtitle.isNotEmpty()) Text(e.subtitle, color = textLo, fontSize = 12.sp, maxLines = 1)
    }
}
