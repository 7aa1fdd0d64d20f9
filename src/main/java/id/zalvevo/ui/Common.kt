/*
 * Small composables and helpers shared by the screens: artwork, chips, setting rows, play/shuffle
 * buttons, track rows and time formatting.
 */
package id.zalvevo.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.zalvevo.data.Track

val IconBack: ImageVector get() = Icons.AutoMirrored.Filled.ArrowBack

/** "m:ss"; nilai negatif jadi 0:00. */
fun fmtTime(ms: Long): String {
    val s = ms.coerceAtLeast(0) / 1000
    return "%d:%02d".format(s / 60, s % 60)
}

/** Gambar sampul dari ArtCache; kotak polos selama dimuat atau tanpa url. */
@Composable
fun Artwork(url: String?, size: Int, radius: Int) {
    val px = with(LocalDensity.current) { size.dp.roundToPx() }
    val bmp by produceState<Bitmap?>(null, url, px) { value = ArtCache.load(url, px) }
    val m = Modifier.size(size.dp).clip(RoundedCornerShape(radius.dp))
    val b = bmp
    if (b != null) Image(b.asImageBitmap(), null, m, contentScale = ContentScale.Crop)
    else Box(m.background(surface2))
}

@Composable
fun TuneChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(50)
    Box(
        Modifier.clip(shape)
            .background(if (selected) chipSelectedBg else chipBg)
            .border(1.dp, if (selected) chipSelectedBg else outline, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        Text(label, color = if (selected) chipSelectedFg else textHi, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun GroupDivider() {
    HorizontalDivider(Modifier.padding(start = 54.dp), thickness = 0.5.dp, color = outline)
}

@Composable
fun SettingValueRow(icon: ImageVector, title: String, value: String, chevron: Boolean = false) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = textLo)
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = textHi, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Text(value, color = textLo, fontSize = 13.sp)
        }
        if (chevron) Icon(Icons.Filled.ChevronRight, null, tint = textLo)
    }
}

@Composable
fun PlayShuffleButtons(onPlay: () -> Unit, onShuffle: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Button(onClick = onPlay, colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = onAccent)) {
            Icon(Icons.Filled.PlayArrow, null)
            Spacer(Modifier.width(6.dp))
            Text("Putar")
        }
        OutlinedButton(onClick = onShuffle) {
            Icon(Icons.Filled.Shuffle, null, tint = textHi)
            Spacer(Modifier.width(6.dp))
            Text("Acak", color = textHi)
        }
    }
}

@Composable
fun TrackRow(track: Track, current: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Artwork(track.artworkUrl, 48, 8)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                track.title, color = if (current) accent else textHi, fontSize = 15.sp,
                fontWeight = if (current) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                track.artist + " • " + fmtTime(track.durationMs), color = textLo, fontSize = 13.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Jalankan lambda composable lewat composer yang diberikan (untuk target fungsi biasa). */
@Suppress("UNCHECKED_CAST")
internal fun restartWith(composer: Composer?, changed: Int, content: @Composable () -> Unit) {
    (content as (Composer, Int) -> Unit)(composer!!, changed)
}
