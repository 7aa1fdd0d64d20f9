/*
 * Draws a 300dp-tall artist header for a lazy list. The artist photo, or an accent-to-accent2
 * gradient when no bitmap is given, sits under a vertical fade into the background colour. A back
 * button is at the top-left and the artist name at the bottom-left.
 */
package id.zalvevo.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.zalvevo.data.ArtistPage

// Header dengan foto artis untuk item di LazyColumn.
internal class ArtistHeaderItem(private val bgBmp: android.graphics.Bitmap?,private val nav: DetailNav,private val page: ArtistPage){
   @Composable operator fun invoke(scope: LazyItemScope) {
        // Box children stack in declaration order, so each later child draws over the earlier
        // ones: backdrop, then fade, then button and text. Reordering would hide the button or
        // title under the picture.
        Box(Modifier.fillMaxWidth().height(300.dp), contentAlignment = Alignment.TopStart) {
        // Crop keeps the photo's aspect ratio while filling the whole 300dp box, trimming whatever
        // spills past the edges.
        if (bgBmp != null) Image(bitmap = bgBmp.asImageBitmap(), contentDescription = null,modifier = Modifier.fillMaxSize(),contentScale = ContentScale.Crop)
        else Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(accent, accent2))))
        // gradient overlay ke bawah agar teks terbaca
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, bg.copy(alpha = 0.55f), bg))))
        IconButton(onClick = { nav.back() }, Modifier.padding(8.dp)) { Icon(IconBack, null) }
        // BottomStart places the label and title over the most opaque part of the fade.
        Column(Modifier.align(Alignment.BottomStart).padding(16.dp)) {
            Text("ARTIS", color = accent2,fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // A long name is cut after two lines and ends in an ellipsis.
            Text(page.name, color = Color.White, fontSize = 34.sp,fontFamily = titleFont, fontWeight = FontWeight.Bold,maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
    }
}
