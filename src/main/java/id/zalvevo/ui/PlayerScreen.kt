/*
 * Full player and mini player. PlayerScreen lays out the top bar, the cover with its gestures and
 * the controls; the top bar and controls are drawn through their restart lambdas (PlayerTopBarRestart,
 * PlayerContentRestart) and the mini player's row through ControlRowRestart, so PlayerTopBar,
 * PlayerContent and a ControlRow overload take the plain form those classes call.
 */
package id.zalvevo.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Lyrics
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.StateFlow

import id.zalvevo.data.LibraryStore
import id.zalvevo.data.Track
import id.zalvevo.player.PlayerUiState
import id.zalvevo.player.RepeatMode

/**
 * When there is no current track, nothing is drawn. onDownload may return Unit? and is wrapped
 * below to fit the restart classes.
 */
@Composable
fun PlayerScreen(
    state: PlayerUiState,
    positionMs: StateFlow<Long>,
    formatLabel: String?,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onPrev: () -> Unit,
    onSeek: (Long) -> Unit,
    onShuffle: () -> Unit,
    onRepeat: () -> Unit,
    onArtistClick: (String) -> Unit,
    onQueueClick: () -> Unit,
    onLyricsClick: () -> Unit,
    onBack: () -> Unit,
    onDownload: () -> Unit?,
) {
    // This return happens before any remember, so the remembered drag, dialog and favourite state
    // below exist only while a track is present.
    val track = state.current ?: return
    // The wrapper turns onDownload, typed () -> Unit?, into the () -> Unit that the restart
    // constructors expect.
    val download: () -> Unit = { onDownload() }
    // This composer is captured once and passed to both restart lambdas, so they draw into this
    // composition.
    val composer = currentComposer
    // The raw drag offsets are shared with the cover content, which receives both these states and
    // the animated values that follow them.
    val dragX = remember { mutableFloatStateOf(0f) }
    val dragY = remember { mutableFloatStateOf(0f) }
    val animDragX = animateFloatAsState(dragX.floatValue, label = "dragX")
    val animDragY = animateFloatAsState(dragY.floatValue, label = "dragY")
    // The cover animates to full size while playing and to 0.92 while paused.
    val coverScale = animateFloatAsState(if (state.isPlaying) 1f else 0.92f, label = "cover")
    // The dialog flag is a state object shared with the cover content and read by the dialog block
    // at the end.
    val menuDialog = remember { mutableStateOf(false) }
    // Keyed on track.id, so the heart is reread from the store whenever the track changes instead
    // of keeping the previous track's value.
    var fav by remember(track.id) { mutableStateOf(LibraryStore.isFavorite(track.id)) }
    // The Boolean returned by toggleFavorite becomes the new fav. This single lambda serves both
    // the cover and the heart button, so the two stay in agreement.
    val onToggle = { fav = LibraryStore.toggleFavorite(track) }
    // The cover content is rebuilt on each recomposition with the current locals and callbacks,
    // and it is invoked for every track that AnimatedContent shows.
    val cover = PlayerTrackContent(
        TuneTheme.palette, track, animDragX, animDragY, LocalHapticFeedback.current, onToggle,
        LocalDensity.current, dragX, dragY, onNext, onPrev, onBack, onLyricsClick, onArtistClick,
        coverScale, menuDialog,
    )
    // A null label becomes "", which PlayerTopBar treats as no badge.
    val title = formatLabel ?: ""
    Column(Modifier.fillMaxSize().background(bg).padding(horizontal = 20.dp)) {
        // The top bar gets the same arguments as the controls. onSeek fills both the onSeek and
        // onSeekEnd slots, and all three masks are 0.
        PlayerTopBarRestart(
            state, positionMs, title, onPlayPause, onNext, onPrev, onSeek, onShuffle, onRepeat, onSeek,
            onQueueClick, onLyricsClick, onBack, download, 0, 0, 0,
        ).invoke(composer, 0)
        Spacer(Modifier.height(12.dp))
        // The transition runs only when the track id changes. With direction 1 the new cover
        // enters from the right (offset +width) and the old one leaves to the left. With -1 the
        // two sides swap, and 0 gives no slide.
        AnimatedContent(
            targetState = track,
            contentKey = { it.id },
            transitionSpec = {
                slideInHorizontally { it * state.direction } togetherWith slideOutHorizontally { -it * state.direction }
            },
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
            label = "cover",
        ) { shown -> cover(this, shown) }
        // The heart sits below the cover and reads fav, which is refreshed by onToggle.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            IconButton(onClick = onToggle) { FavoriteIcon(fav)() }
        }
        // PlayerContentRestart calls PlayerContent with changed 0 or 1, which is 1, and leaves
        // changed1 and changed2 at 0. Because onSeek also fills onSeekEnd, releasing the slider
        // seeks through onSeek.
        PlayerContentRestart(
            state, positionMs, title, onPlayPause, onNext, onPrev, onSeek, onShuffle, onRepeat, onSeek,
            onQueueClick, onLyricsClick, onBack, download, 0, 0, 0,
        ).invoke(composer, 0)
    }
    // Tekan lama sampul: tambahkan lagu ke salah satu playlist.
    if (menuDialog.value) {
        // Dismissing the dialog and pressing the close button both just clear the flag.
        AlertDialog(
            onDismissRequest = { menuDialog.value = false },
            containerColor = dialogBg,
            title = { Text("Tambah ke playlist", color = textHi) },
            text = {
                Column {
                    // The playlists are read from the store each time the dialog composes, so a
                    // playlist created in Koleksi shows up the next time the dialog is opened.
                    val lists = LibraryStore.playlists()
                    if (lists.isEmpty()) Text("Belum ada playlist. Buat di Koleksi.", color = textLo)
                    lists.forEach { p ->
                        TextButton(onClick = { LibraryStore.addToPlaylist(p.name, track); menuDialog.value = false }) {
                            Text(p.name, color = textHi)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { menuDialog.value = false }) { Text("Tutup") } },
        )
    }
}

/** Target of PlayerScreenRestart. */
fun PlayerScreen(
    state: PlayerUiState, positionMs: StateFlow<Long>, onPlayPause: () -> Unit, onNext: () -> Unit, onPrev: () -> Unit,
    onSeek: (Long) -> Unit, onBack: () -> Unit, composer: Composer?, changed: Int,
) = restartWith(composer, changed) {
    // This variant passes a null format label and a no-op for shuffle, repeat, artist, queue,
    // lyrics and download.
    PlayerScreen(state, positionMs, null, onPlayPause, onNext, onPrev, onSeek, {}, {}, {}, {}, {}, onBack, {})
}

/** Target of PlayerTopBarRestart: back, where the queue plays from, the format badge and download. */
@Suppress("UNUSED_PARAMETER")
fun PlayerTopBar(
    state: PlayerUiState, positionMs: StateFlow<Long>, formatLabel: String,
    onPlayPause: () -> Unit, onNext: () -> Unit, onPrev: () -> Unit, onSeek: (Long) -> Unit,
    onShuffle: () -> Unit, onRepeat: () -> Unit, onSeekEnd: (Long) -> Unit,
    onQueue: () -> Unit, onLyrics: () -> Unit, onBack: () -> Unit, onDownload: () -> Unit,
    composer: Composer?, changed: Int, changed1: Int, changed2: Int,
) = restartWith(composer, changed) {
    // With no current track the id is "", and that empty string is what gets checked against
    // downloads below.
    val id = state.current?.id.orEmpty()
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.Filled.KeyboardArrowDown, "Tutup", tint = textHi) }
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("DIPUTAR DARI", color = textLo, fontSize = 11.sp)
            Text(state.contextLabel, color = textHi, fontSize = 14.sp, maxLines = 1)
        }
        // The badge is drawn only for a non-empty label.
        if (formatLabel.isNotEmpty()) Text(formatLabel, color = accent, fontSize = 11.sp)
        IconButton(onClick = onDownload) {
            // The order matters: a download in progress shows the spinner even if a file already
            // exists, then a stored file shows the done icon, and otherwise the download icon
            // appears.
            when {
                id in state.downloadingIds -> CircularProgressIndicator(Modifier.size(20.dp), color = accent, strokeWidth = 2.dp)
                LibraryStore.downloadFile(id) != null -> Icon(Icons.Filled.DownloadDone, "Sudah diunduh", tint = accent)
                else -> Icon(Icons.Filled.Download, "Unduh", tint = textHi)
            }
        }
    }
}

/** Target of PlayerContentRestart: seek bar, playback controls, lyrics and queue. */
@Suppress("UNUSED_PARAMETER")
fun PlayerContent(
    state: PlayerUiState, positionMs: StateFlow<Long>, formatLabel: String,
    onPlayPause: () -> Unit, onNext: () -> Unit, onPrev: () -> Unit, onSeek: (Long) -> Unit,
    onShuffle: () -> Unit, onRepeat: () -> Unit, onSeekEnd: (Long) -> Unit,
    onQueue: () -> Unit, onLyrics: () -> Unit, onBack: () -> Unit, onDownload: () -> Unit,
    composer: Composer?, changed: Int, changed1: Int, changed2: Int,
) = restartWith(composer, changed) {
    val pos by positionMs.collectAsState()
    // While the thumb is dragged this holds the fraction being chosen, so position updates cannot
    // pull the thumb back. It returns to null on release.
    var dragging by remember { mutableStateOf<Float?>(null) }
    // Clamping to at least 1 avoids dividing by zero; for example, a duration of 0 gives dur 1 and
    // the slider sits clamped at 1.
    val dur = state.durationMs.coerceAtLeast(1)
    Column(Modifier.fillMaxWidth()) {
        // For example, pos 30000 with dur 120000 shows 0.25. Releasing the thumb at 0.5 calls
        // onSeekEnd(60000) and then clears dragging.
        Slider(
            value = dragging ?: (pos.toFloat() / dur).coerceIn(0f, 1f),
            onValueChange = { dragging = it },
            onValueChangeFinished = { dragging?.let { onSeekEnd((it * dur).toLong()) }; dragging = null },
            colors = SliderDefaults.colors(thumbColor = accent, activeTrackColor = accent),
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(fmtTime(pos), color = textLo, fontSize = 12.sp)
            Text(fmtTime(state.durationMs), color = textLo, fontSize = 12.sp)
        }
        // Any playback error is shown in accent2 between the times and the controls.
        state.error?.let { Text(it, color = accent2, fontSize = 13.sp) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onShuffle) { Icon(Icons.Filled.Shuffle, "Acak", tint = if (state.shuffle) accent else textLo) }
            IconButton(onClick = onPrev) { Icon(Icons.Filled.SkipPrevious, "Sebelumnya", tint = textHi) }
            // The play button is a 64dp circle, using a 50 percent corner radius, and it stays
            // clickable while loading.
            IconButton(onClick = onPlayPause, Modifier.size(64.dp).clip(RoundedCornerShape(50)).background(surface2)) {
                // The spinner replaces the play or pause icon while loading.
                if (state.isLoading) CircularProgressIndicator(Modifier.size(30.dp), color = accent) else PlayPauseIcon(state.isPlaying)()
            }
            IconButton(onClick = onNext) { Icon(Icons.Filled.SkipNext, "Berikutnya", tint = textHi) }
            // ONE shows the repeat-one icon, and every other mode shows the plain repeat icon. OFF
            // is tinted textLo, and any other mode is tinted accent. The description appends the
            // enum name.
            IconButton(onClick = onRepeat) {
                Icon(
                    if (state.repeat == RepeatMode.ONE) Icons.Filled.RepeatOne else Icons.Filled.Repeat,
                    "Ulang " + state.repeat.name, tint = if (state.repeat == RepeatMode.OFF) textLo else accent,
                )
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            IconButton(onClick = onLyrics) { Icon(Icons.Filled.Lyrics, "Lirik", tint = textHi) }
            IconButton(onClick = onQueue) { Icon(Icons.AutoMirrored.Filled.QueueMusic, "Antrean", tint = textHi) }
        }
    }
}

@Composable
fun MiniPlayer(
    track: Track,
    formatBadge: String?,
    isPlaying: Boolean,
    isLoading: Boolean,
    waitingForNetwork: Boolean,
    positionMs: StateFlow<Long>,
    durationMs: Long,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onPrev: () -> Unit,
    onOpen: () -> Unit,
    transitionDirection: Int,
) {
    // The position is collected here only for the progress bar, while the row itself receives the
    // flow as well.
    val pos by positionMs.collectAsState()
    val composer = currentComposer
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(14.dp)).background(surface1).clickable(onClick = onOpen)
    ) {
        // A null badge becomes "" for the restart class, and the target ControlRow turns "" back
        // into null through ifEmpty.
        ControlRowRestart(
            track, formatBadge ?: "", isPlaying, isLoading, waitingForNetwork, positionMs, durationMs,
            onPlayPause, onNext, onPrev, onOpen, transitionDirection, 0, 0, 0,
        ).invoke(composer, 0)
        // With zero or negative duration the progress is 0. Otherwise it is pos over duration
        // clamped to 0..1, e.g. 45000 of 180000 gives 0.25.
        LinearProgressIndicator(
            progress = { if (durationMs > 0) (pos.toFloat() / durationMs).coerceIn(0f, 1f) else 0f },
            modifier = Modifier.fillMaxWidth().height(2.dp), color = accent, trackColor = outline,
        )
    }
}

/** The mini player's row: the track (sliding with the transition direction) and its controls. */
@Composable
fun ControlRow(
    track: Track,
    formatBadge: String?,
    isPlaying: Boolean,
    isLoading: Boolean,
    waitingForNetwork: Boolean,
    positionMs: StateFlow<Long>,
    durationMs: Long,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onPrev: () -> Unit,
    onOpen: () -> Unit,
    transitionDirection: Int,
) {
    // The track content is built once per composition from the network flag and the badge, then
    // invoked for each shown track.
    val shownContent = MiniPlayerTrackContent(waitingForNetwork, formatBadge)
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Only the track area gets this click. The buttons beside it consume their own taps, while
        // the surrounding column also opens the player.
        Box(Modifier.weight(1f).clickable(onClick = onOpen)) {
            // This uses the same slide rule as the full player, driven by transitionDirection: 1
            // brings the new track in from the right, and -1 brings it in from the left.
            AnimatedContent(
                targetState = track,
                contentKey = { it.id },
                transitionSpec = {
                    slideInHorizontally { it * transitionDirection } togetherWith slideOutHorizontally { -it * transitionDirection }
                },
                label = "mini",
            ) { shown -> with(shownContent) { invoke(shown) } }
        }
        IconButton(onClick = onPrev) { Icon(Icons.Filled.SkipPrevious, "Sebelumnya", tint = textHi) }
        IconButton(onClick = onPlayPause) {
            // While loading, a small spinner replaces the play or pause icon.
            if (isLoading) CircularProgressIndicator(Modifier.size(22.dp), color = accent, strokeWidth = 2.dp)
            else PlayPauseIcon(isPlaying)()
        }
        IconButton(onClick = onNext) { Icon(Icons.Filled.SkipNext, "Berikutnya", tint = textHi) }
    }
}

/** Target of ControlRowRestart: draws ControlRow with the captured values. */
@Suppress("UNUSED_PARAMETER")
fun ControlRow(
    track: Track, formatBadge: String, isPlaying: Boolean, isLoading: Boolean, waitingForNetwork: Boolean,
    positionMs: StateFlow<Long>, durationMs: Long,
    onPlayPause: () -> Unit, onNext: () -> Unit, onPrev: () -> Unit, onOpen: () -> Unit,
    transitionDirection: Int, changed: Int, changed1: Int, changed2: Int,
    composer: Composer?, changedMask: Int,
): Any? {
    // Only changedMask reaches restartWith, so changed, changed1 and changed2 are accepted but not
    // read.
    restartWith(composer, changedMask) {
        ControlRow(
            track, formatBadge.ifEmpty { null }, isPlaying, isLoading, waitingForNetwork, positionMs,
            durationMs, onPlayPause, onNext, onPrev, onOpen, transitionDirection,
        )
    }
    // The function always returns Unit, whatever restartWith produced.
    return Unit
}
