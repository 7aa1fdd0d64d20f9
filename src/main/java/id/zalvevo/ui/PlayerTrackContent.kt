/*
 * Draws the full-screen player body for one displayed track: a themed, shadowed cover that can be
 * tapped and dragged, followed by the title and a tappable artist name. The invoke operator takes
 * the track currently shown inside an animated content transition, which may differ from the
 * active track held in the class. Only the active track's cover follows the animDragX and
 * animDragY offsets. The gesture handlers write to the shared dragX, dragY and menuDialog state
 * and fire the playback and navigation callbacks.
 */
package id.zalvevo.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.zalvevo.data.Track
import kotlin.math.roundToInt

/**
 * Isi fullscreen player untuk track yang ditampilkan: artwork dengan bingkai
 * tema (bisa di-tap dan di-drag), lalu judul dan artis.
 */
internal class PlayerTrackContent(val palette: Palette, val track: Track, val animDragX: State<Float>, val animDragY: State<Float>, val haptic: HapticFeedback, val onToggle: () -> Unit, val density: Density, val dragX: MutableFloatState, val dragY: MutableFloatState, val onNext: () -> Unit, val onPrev: () -> Unit, val onClose: () -> Unit, val onLyrics: () -> Unit, val onArtist: (String) -> Unit, val coverScale: State<Float>, val menuDialog: MutableState<Boolean>) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, shown: Track) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Bingkai artwork sesuai tema.
            val frame: Modifier = when {
                // The glass theme gets a translucent white fill and border with 14dp padding, so
                // the cover sits inside a soft panel.
                palette.glass -> Modifier
                    .background(Color.White.copy(alpha = .10f), RoundedCornerShape(28.dp))
                    .border(1.dp, Color.White.copy(alpha = .25f), RoundedCornerShape(28.dp)).padding(14.dp)
                // Dark themes get a thin outline with 10dp corners and 6dp padding, and every
                // other theme leaves the cover unframed.
                palette.dark && !palette.glass -> Modifier.border(1.dp, outline, RoundedCornerShape(10.dp)).padding(6.dp)
                else -> Modifier
            }
            // The offset comes first, so the scale, shadow and frame all move together with the
            // drag. The pointer handlers come after the frame's padding, so they only cover the
            // area inside it.
            val coverMod: Modifier = Modifier

                // ikut posisi drag hanya bila yang tampil adalah track aktif
                .offset { if (shown.id == track.id) IntOffset(animDragX.value.roundToInt(), animDragY.value.roundToInt()) else IntOffset.Zero }
                .scale(coverScale.value)
                .shadow(24.dp, RoundedCornerShape(20.dp)).then(frame)
                .pointerInput(shown.id) {
                    // Keying on shown.id restarts this detector whenever a different track is
                    // displayed, so taps never act on the previous cover.
                    detectMenuTaps(haptic, onToggle, menuDialog)
                }
                .pointerInput(shown.id) {
                    // Drag and swipe detection runs in its own pointerInput, separate from the tap
                    // detector.
                    detectPlayerDrag(dragX, dragY, this@PlayerTrackContent.density, haptic, onNext, onPrev, onClose, onLyrics)
                }
            Box(coverMod, contentAlignment = Alignment.TopStart) { Artwork(shown.artworkUrl, 302, 20) }
            Spacer(Modifier.height(26.dp))
            // Long titles wrap to at most two lines before they are cut with an ellipsis, while
            // the artist stays on one line.
            Text(shown.title, color = textHi, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                fontFamily = titleFont, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            // The artistId is copied to a local val so the click lambda captures a non-null
            // String. A null artistId leaves the artist text without a click handler.
            val artistId = shown.artistId
            val ad: Modifier = if (artistId != null) Modifier.clickable { onArtist(artistId) } else Modifier
            Text(shown.artist, color = accent2, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = ad)
        }
    }
}
