/*
 * Library tab: history, favourites, user playlists and downloads from LibraryStore. A tap plays the
 * list as a queue; when that list is already the playing queue, the item is played by index.
 */
package id.zalvevo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.zalvevo.data.LibraryStore
import id.zalvevo.data.Track
import id.zalvevo.player.PlayerUiState

/**
 * state is read to decide whether a tapped list is already the playing queue. onPlayLocal receives
 * only an index into that queue.
 */
@Composable
fun LibraryScreen(state: PlayerUiState, nav: DetailNav, onPlayLocal: (Int) -> Unit) {
    // These strings are used both as chip labels and as the keys matched in the when blocks below.
    // "Playlist" has no branch of its own, so it falls to else and gives null tracks, which
    // selects the playlist manager.
    val sections = listOf("Riwayat", "Favorit", "Playlist", "Unduhan")
    // This is plain remember, so the chosen section, open playlist and typed name reset whenever
    // this screen leaves composition.
    var section by remember { mutableStateOf(sections[0]) }
    // The open playlist is held by name and looked up again in the fresh list each time. After it
    // is deleted, the lookup finds nothing and the screen falls back to the section view.
    var openPlaylist by remember { mutableStateOf<String?>(null) }
    var newName by remember { mutableStateOf("") }
    // The remembered LibraryStore reads below rerun only when version, section or playlist
    // changes, so each store mutation on this screen is followed by version++.
    var version by remember { mutableIntStateOf(0) }   // dinaikkan tiap perubahan agar daftar dibaca ulang

    // A tapped item reuses the current queue only when the label matches and the track ids are
    // equal in the same order. For example, with Favorit playing [a, b, c], tapping c in Favorit
    // calls onPlayLocal(2). The same tracks reordered, or under another label, call nav.playQueue
    // and replace the queue.
    fun play(list: List<Track>, i: Int, label: String) {
        if (state.contextLabel == label && state.queue.map { it.id } == list.map { it.id }) onPlayLocal(i)
        else nav.playQueue(list, i, label)
    }

    // The playlists are reread only when version changes.
    val playlists = remember(version) { LibraryStore.playlists() }
    // The result is null when nothing is open or when the stored name no longer matches any
    // playlist.
    val playlist = openPlaylist?.let { n -> playlists.firstOrNull { it.name == n } }
    // An open playlist wins over the section, and its name becomes the queue label. Tracks is null
    // only for the Playlist section with no playlist open.
    val (label, tracks) = remember(version, section, playlist) {
        when {
            playlist != null -> playlist.name to playlist.tracks
            section == "Riwayat" -> section to LibraryStore.history()
            section == "Favorit" -> section to LibraryStore.favorites()
            section == "Unduhan" -> section to LibraryStore.downloads()
            else -> section to null
        }
    }
    LazyColumn(Modifier.fillMaxSize().background(bg)) {
        item {
            Column(Modifier.padding(16.dp)) {
                Text("Koleksi", color = textHi, fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = titleFont)
                // horizontalScroll keeps all four chips reachable when they are wider than the
                // screen.
                Row(Modifier.padding(top = 12.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Choosing any chip also closes an open playlist, so its detail view does not
                    // carry over into another section.
                    sections.forEach { s -> TuneChip(s, s == section) { section = s; openPlaylist = null } }
                }
            }
        }
        // The back row exists only while a playlist is open, and it clears openPlaylist to return
        // to the manager.
        if (playlist != null) item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { openPlaylist = null }) { Icon(IconBack, "Kembali", tint = textHi) }
                Text(playlist.name, color = textHi, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // Null tracks means the playlist manager, which shows a create field followed by every
        // playlist.
        if (tracks == null) {
            item {
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(newName, { newName = it }, Modifier.weight(1f), placeholder = { Text("Nama playlist baru") }, singleLine = true)
                    // Blank input is ignored, and other input is trimmed, e.g. "  Pagi  " creates
                    // "Pagi". The field is then cleared and version is bumped so the new playlist
                    // appears.
                    TextButton(onClick = {
                        if (newName.isNotBlank()) { LibraryStore.createPlaylist(newName.trim()); newName = ""; version++ }
                    }) { Text("Buat") }
                }
            }
            // Rows are keyed by playlist name, so names must be unique for the list to stay valid.
            items(playlists, key = { it.name }) { p ->
                Row(Modifier.fillMaxWidth().clickable { openPlaylist = p.name }.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(p.name, color = textHi, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                        Text("${p.tracks.size} lagu", color = textLo, fontSize = 13.sp)
                    }
                    // The delete button removes the playlist by name in the store and bumps
                    // version so the list is reread.
                    IconButton(onClick = { LibraryStore.deletePlaylist(p.name); version++ }) { Icon(Icons.Filled.Delete, "Hapus ${p.name}", tint = textLo) }
                }
            }
        } else {
            // The empty message is an extra item; itemsIndexed below still runs and adds zero
            // rows.
            if (tracks.isEmpty()) item { Text("Belum ada lagu", color = textLo, modifier = Modifier.padding(16.dp)) }
            itemsIndexed(tracks, key = { _, t -> t.id }) { i, t ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The row is highlighted when its id matches the track playing now. A tap
                    // hands the full displayed list, its index and the current label to play.
                    Column(Modifier.weight(1f)) { TrackRow(t, t.id == state.current?.id) { play(tracks, i, label) } }
                    // The buttons depend on section, not on the open playlist, so playlist tracks
                    // get no button. Every Favorit row shows a filled heart, and tapping it
                    // toggles that track and rereads the list. Unduhan rows remove the download by
                    // id.
                    when (section) {
                        "Favorit" -> IconButton(onClick = { LibraryStore.toggleFavorite(t); version++ }) { FavoriteIcon(true)() }
                        "Unduhan" -> IconButton(onClick = { LibraryStore.removeDownload(t.id); version++ }) { Icon(Icons.Filled.Delete, "Hapus unduhan", tint = textLo) }
                    }
                }
            }
        }
    }
}
