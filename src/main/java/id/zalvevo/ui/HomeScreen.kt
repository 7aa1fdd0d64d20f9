/*
 * Home tab: genre and mood cards, each opening the Genre screen with its search query, and the
 * Genre screen that lists the tracks a search for that query gives.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.zalvevo.data.InnerTube
import id.zalvevo.data.Track
import id.zalvevo.data.search

/**
 * Four entries, so chunked(2) below gives exactly two rows of two cards; with an odd count the
 * last row would hold one card, which weight(1f) stretches across the whole width. Each card shows
 * g.name and sends g.name and g.query to nav.openGenre.
 */
private val genres = listOf(
    Genre("Pop", "pop", listOf(Color(0xFF8E5BD9), Color(0xFFD95B9A)), Icons.Filled.MusicNote),
    Genre("Rock", "rock", listOf(Color(0xFFB23A3A), Color(0xFF5A1E1E)), Icons.Filled.GraphicEq),
    Genre("Indie", "indie", listOf(Color(0xFF2E7D72), Color(0xFF1B4B45)), Icons.Filled.LibraryMusic),
    Genre("Dangdut", "dangdut", listOf(Color(0xFFD9822B), Color(0xFF8A4A12)), Icons.Filled.Celebration),
)

/**
 * Moods open the same Genre screen as the genre cards, through nav.openGenre with m.name and
 * m.query; the subtitle is only displayed and takes no part in navigation.
 */
private val moods = listOf(
    Mood("Santai", "Sore yang tenang", "santai", Icons.Filled.Coffee),
    Mood("Semangat", "Energi untuk bergerak", "semangat", Icons.Filled.Bolt),
    Mood("Galau", "Lagu untuk hati", "galau", Icons.Filled.Favorite),
    Mood("Tidur", "Pelan menjelang malam", "tidur", Icons.Filled.Bedtime),
)

/**
 * onBrowseAll is bound only to the chip in the header; every card and row below navigates through
 * nav.openGenre instead.
 */
@Composable
fun HomeScreen(nav: DetailNav, onBrowseAll: () -> Unit) {
    // contentPadding pads the scrolled content rather than the viewport, so the first and last
    // items keep 16dp from the edges while the cards in between scroll to the border.
    LazyColumn(Modifier.fillMaxSize().background(bg), contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp)) {
        // Title, section row and spacer share one lazy item, so they scroll and recompose as a
        // single block.
        item {
            Text("Beranda", color = textHi, fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = titleFont)
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the label take all the leftover width, which pushes the chip to
                // the far end of the row.
                Text("Genre", color = textHi, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                TuneChip("Cari semua", false, onBrowseAll)
            }
            Spacer(Modifier.height(10.dp))
        }
        // chunked(2) groups the list in order, e.g. [Pop, Rock, Indie, Dangdut] becomes [[Pop,
        // Rock], [Indie, Dangdut]], and each pair becomes its own lazy item.
        genres.chunked(2).forEach { pair ->
            item {
                // Each card in a pair has weight(1f), so after the 10dp gap the two cards split
                // the remaining width equally.
                Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // clip comes before background and clickable, so both the gradient and the
                    // ripple keep the rounded corners. padding comes after clickable, so the whole
                    // card stays tappable and only the icon and text are inset.
                    pair.forEach { g ->
                        Row(
                            Modifier.weight(1f).height(72.dp).clip(RoundedCornerShape(14.dp))
                                .background(Brush.linearGradient(g.colors))
                                .clickable { nav.openGenre(g.name, g.query) }.padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The description is null because the name text next to it already
                            // labels the card.
                            Icon(g.icon, null, tint = Color.White)
                            Spacer(Modifier.width(10.dp))
                            Text(g.name, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
        // The mood heading is a separate item, so it scrolls independently of the genre rows above
        // it.
        item {
            Spacer(Modifier.height(8.dp))
            Text("Suasana hati", color = textHi, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(10.dp))
        }
        moods.forEach { m ->
            item {
                // This uses the same modifier order as the genre cards: clip, then background and
                // clickable, then padding. The full rounded card responds to taps and the contents
                // are inset by 14dp.
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(RoundedCornerShape(14.dp)).background(cardBg)
                        .clickable { nav.openGenre(m.name, m.query) }.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(m.icon, null, tint = accent)
                    Spacer(Modifier.width(14.dp))
                    Column {
                        Text(m.name, color = textHi, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Text(m.subtitle, color = textLo, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

/**
 * The query drives the search and the name labels the header and the queue context. currentTrackId
 * is used only to highlight the row that is playing.
 */
@Composable
fun GenreScreen(name: String, query: String, nav: DetailNav, currentTrackId: String?) {
    // produceState starts at null and restarts its producer whenever query changes. While tracks
    // is null the screen is loading, and once the producer finishes it holds a list.
    val tracks by produceState<List<Track>?>(null, query) {
        // runCatching turns any thrown failure into an empty list, so a failed search looks the
        // same as a search that found no tracks.
        value = runCatching { InnerTube.search(query) }.getOrDefault(emptyList())
    }
    // The header object is built anew on every recomposition of this screen.
    val header = GenreHeaderItem(nav, name)
    LazyColumn(Modifier.fillMaxSize().background(bg)) {
        item { with(header) { Content() } }
        // The value is copied to a local because a delegated property cannot be smart-cast. After
        // the null and empty checks, list is a non-null List<Track>.
        val list = tracks
        // The three branches are null for a spinner, empty for a message, and otherwise one row
        // per track. Rows are keyed by t.id, so ids in the result must be unique. A tap sends the
        // whole list, the row's index and the genre name to playQueue.
        if (list == null) item { CircularProgressIndicator(Modifier.padding(24.dp), color = accent) }
        else if (list.isEmpty()) item { Text("Tidak ada lagu", color = textLo, modifier = Modifier.padding(16.dp)) }
        else itemsIndexed(list, key = { _, t -> t.id }) { i, t ->
            TrackRow(t, t.id == currentTrackId) { nav.playQueue(list, i, name) }
        }
    }
}
