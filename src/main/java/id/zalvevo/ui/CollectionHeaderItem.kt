/*
 * Builds the top item of a collection page's lazy list. It draws a blurred, dimmed backdrop behind
 * a centered column holding a back control, the artwork, the title, an optional artist and
 * subtitle, and play and shuffle buttons. All shown data comes from the CollectionPage, and every
 * user action goes to DetailNav.
 */
package id.zalvevo.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.zalvevo.data.CollectionPage

/**
 * Header halaman koleksi: back button, artwork besar,
 * judul, artis, subjudul, tombol Play / Shuffle.
 */
@Composable
fun LazyItemScope.CollectionHeaderItem(
    bgBmp: Bitmap?,
    blurBmp: Bitmap?,
    page: CollectionPage,
    nav: DetailNav,
) {
    // Box draws its children in order: the blurred image, then the gradient, then the content on
    // top. The column is not limited to 320.dp, so tall content can run below the backdrop.
    Box(Modifier.fillMaxWidth()) {
        // When blurBmp is null no image is drawn and the gradient alone forms the backdrop.
        if (blurBmp != null) Image(
            blurBmp.asImageBitmap(), null,
            Modifier.fillMaxWidth().height(320.dp).blur(20.dp),
            contentScale = ContentScale.Crop,
        )
        // The gradient goes from bg at 35% alpha through 75% to opaque bg, so the backdrop fades
        // into bg at its bottom edge, at the same 320.dp height as the image.
        Box(
            Modifier.fillMaxWidth().height(320.dp).background(
                Brush.verticalGradient(listOf(bg.copy(alpha = 0.35f), bg.copy(alpha = 0.75f), bg))
            )
        )

        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The back arrow is drawn as a text glyph rather than an icon.
                IconButton(onClick = { nav.back() }) {
                    Text(
                        "←", color = Color.White, fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            // The shadow is cast in the same 20.dp rounded shape used for the artwork.
            Box(Modifier.shadow(18.dp, RoundedCornerShape(20.dp))) {
                Artwork(page.artworkUrl, 196, 20)
            }
            Spacer(Modifier.height(16.dp))

            Text(
                page.title, fontSize = 26.sp, fontWeight = FontWeight.Bold, color = textHi,
                fontFamily = titleFont, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // The artist line shows only for a non-empty name, and it is clickable only when
            // artistId is non-null.
            if (page.artist.isNotEmpty()) {
                // The local val gives the click lambda a smart-cast non-null id to capture.
                val aid = page.artistId
                Text(
                    page.artist,
                    color = accent2, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    modifier = if (aid != null) Modifier.clickable { nav.openArtist(aid) } else Modifier,
                )
            }
            // An empty subtitle is skipped entirely, so it takes no space.
            if (page.subtitle.isNotEmpty()) Text(
                page.subtitle, color = textLo, style = MaterialTheme.typography.bodySmall,
            )

            Spacer(Modifier.height(16.dp))

            // Both buttons queue every track from index 0 under the page title, and shuffle
            // differs only by the trailing true.
            PlayShuffleButtons(
                    onPlay = { nav.playQueue(page.tracks, 0, page.title) },
                    onShuffle = { nav.playQueue(page.tracks, 0, page.title, true) },
                )
        }
    }
}
