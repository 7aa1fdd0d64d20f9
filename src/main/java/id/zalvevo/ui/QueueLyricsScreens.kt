/*
 * Queue screen (the player's queue; a tap plays that index) and lyrics screen (synced LRC lines
 * that follow playback and seek on tap, or plain lines).
 */
package id.zalvevo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.StateFlow

import id.zalvevo.data.LyricsResult
import id.zalvevo.data.Lyrics
import id.zalvevo.player.PlayerUiState

/**
 * Header shared by both screens: a back button, a bold title and, only when the subtitle is not
 * empty, a one-line subtitle, so an empty contextLabel or artist name leaves no blank gap under
 * the title.
 */
@Composable
private fun BackTitle(title: String, subtitle: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(IconBack, "Kembali", tint = textHi) }
        Column {
            Text(title, color = textHi, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            if (subtitle.isNotEmpty()) Text(subtitle, color = textLo, fontSize = 13.sp, maxLines = 1)
        }
    }
}

/**
 * Rows follow state.queue in order, and the row whose position equals state.index is drawn as
 * current. A tap passes that position, not the track id, to onPlayIndex, so a track queued twice
 * still plays the copy that was tapped.
 */
@Composable
fun QueueScreen(state: PlayerUiState, onPlayIndex: (Int) -> Unit, onBack: () -> Unit, onArtistClick: (String) -> Unit) {
    LazyColumn(Modifier.fillMaxSize().background(bg)) {
        item { BackTitle("Antrean", state.contextLabel, onBack) }
        itemsIndexed(state.queue) { i, t ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { TrackRow(t, i == state.index) { onPlayIndex(i) } }
                // Copied to a local so the null check smart-casts it inside the click lambda;
                // tracks with no artistId get no artist button.
                val aid = t.artistId
                if (aid != null) IconButton(onClick = { onArtistClick(aid) }) { Icon(Icons.Filled.Person, "Artis", tint = textLo) }
            }
        }
    }
}

@Composable
fun LyricsScreen(
    s: PlayerUiState,
    positionMs: StateFlow<Long>,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onPrev: () -> Unit,
    onSeek: (Long) -> Unit,
    onBack: () -> Unit,
) {
    val track = s.current
    // Starts at null, which the when below reads as still loading, and restarts whenever the
    // current track id changes. A thrown fetch becomes a failed Result and a missing track becomes
    // success(null), so both leave the spinner and end as an empty line list.
    val lyrics by produceState<Result<LyricsResult?>?>(null, track?.id) {
        value = track?.let { t -> runCatching { Lyrics.fetch(t) } } ?: Result.success(null)
    }
    val pos by positionMs.collectAsState()
    val result = lyrics?.getOrNull()
    val lines = result?.lines.orEmpty()
    val synced = result?.synced == true
    // Index of the last line stamped at or before the position. With lines at 500, 4000 and 9000
    // ms and pos 5000 it is 1; before 500 ms it is -1, and plain lyrics always give -1, so no line
    // is highlighted.
    val active = if (synced) lines.indexOfLast { it.timeMs <= pos } else -1
    val listState = rememberLazyListState()
    // Keyed on active, so the list scrolls only when the highlighted line changes, not on every
    // position tick.
    LaunchedEffect(active) { scrollToActiveLyric(active, listState) }
    Column(Modifier.fillMaxSize().background(bg)) {
        BackTitle(track?.title ?: "Lirik", track?.artist.orEmpty(), onBack)
        Column(Modifier.weight(1f).padding(horizontal = 20.dp)) {
            when {
                lyrics == null -> CircularProgressIndicator(color = accent)
                lines.isEmpty() -> Text("Lirik tidak tersedia", color = textLo)
                else -> LazyColumn(state = listState) {
                    // Keys read "index:timeMs", for example "2:9000", so lines that share text or
                    // a timestamp still get distinct keys.
                    items(lines.size, key = LyricsItemKey({ i, l -> "$i:${l.timeMs}" }, lines), contentType = LyricsItemType(lines)) { i ->
                        val line = lines[i]
                        // An empty line shows a note sign, so it still takes a row and, when
                        // synced, a tap target.
                        Text(
                            line.text.ifEmpty { "♪" },
                            color = if (i == active) textHi else textLo,
                            fontSize = if (i == active) 24.sp else 20.sp,
                            fontWeight = if (i == active) FontWeight.Bold else FontWeight.Medium,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
                                .then(if (synced) Modifier.clickable(onClick = LyricSeekAction(onSeek, line)) else Modifier),
                        )
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            IconButton(onClick = onPrev) { Icon(Icons.Filled.SkipPrevious, "Sebelumnya", tint = textHi) }
            // PlayPauseIcon returns a composable lambda, which the trailing () invokes in place.
            IconButton(onClick = onPlayPause) { PlayPauseIcon(s.isPlaying)() }
            IconButton(onClick = onNext) { Icon(Icons.Filled.SkipNext, "Berikutnya", tint = textHi) }
        }
    }
}
