/*
 * Artist and collection (album/playlist) pages: each loads its page from InnerTube, shows its
 * header item and plays its tracks through DetailNav. Album track rows are drawn through
 * AlbumTrackRowRestart.
 */
package id.zalvevo.ui

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import id.zalvevo.data.ArtistPage
import id.zalvevo.data.CollectionPage
import id.zalvevo.data.Entity
import id.zalvevo.data.EntityType
import id.zalvevo.data.innerTubeArtistPage
import id.zalvevo.data.innerTubeCollectionPage

/** Halaman dimuat: null selama memuat, Result gagal bila request gagal. */
@Composable
private fun <T> loadPage(key: String, load: suspend (String) -> T) =
    produceState<Result<T>?>(null, key) { value = runCatching { load(key) } }

@Composable
private fun LoadingOrError(result: Result<*>?, nav: DetailNav) {
    Column(Modifier.fillMaxSize().background(bg).padding(24.dp)) {
        if (result == null) CircularProgressIndicator(color = accent)
        else {
            Text("Gagal memuat halaman", color = textHi)
            TextButton(onClick = { nav.back() }) { Text("Kembali") }
        }
    }
}

@Composable
fun ArtistScreen(artistId: String, nav: DetailNav, currentTrackId: String?) {
    val result by loadPage(artistId) { innerTubeArtistPage(it) }
    val page: ArtistPage = result?.getOrNull() ?: return LoadingOrError(result, nav)
    val bmp by produceState<Bitmap?>(null, page.artworkUrl) { value = ArtCache.load(page.artworkUrl, 1080) }
    val header = ArtistHeaderItem(bmp, nav, page)
    LazyColumn(Modifier.fillMaxSize().background(bg)) {
        item { header(this) }
        if (page.topSongs.isNotEmpty()) item {
            Column(Modifier.padding(16.dp)) {
                PlayShuffleButtons(
                    onPlay = { nav.playQueue(page.topSongs, 0, page.name) },
                    onShuffle = { nav.playQueue(page.topSongs, 0, page.name, true) },
                )
            }
            SectionTitle("Lagu populer")
        }
        itemsIndexed(page.topSongs, key = { _, t -> t.id }) { i, t ->
            TrackRow(t, t.id == currentTrackId) { nav.playQueue(page.topSongs, i, page.name) }
        }
        page.sections.forEach { s ->
            item {
                SectionTitle(s.title)
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    items(s.entities, key = { it.id }) { e ->
                        EntityCard(e) { if (e.type == EntityType.ARTIST) nav.openArtist(e.id) else nav.openCollection(e) }
                    }
                }
            }
        }
    }
}

@Composable
fun CollectionScreen(entity: Entity, nav: DetailNav, currentTrackId: String?) {
    val result by loadPage(entity.id) { innerTubeCollectionPage(it) }
    val page: CollectionPage = result?.getOrNull() ?: return LoadingOrError(result, nav)
    val bmp by produceState<Bitmap?>(null, page.artworkUrl) { value = ArtCache.load(page.artworkUrl, 600) }
    LazyColumn(Modifier.fillMaxSize().background(bg)) {
        item { CollectionHeaderItem(bmp, bmp, page, nav) }
        itemsIndexed(page.tracks, key = { _, t -> t.id }) { i, t ->
            AlbumTrackRowRestart(
                page.title, page.tracks, page.subtitle, { id: String -> nav.openArtist(id) }, emptyList<Any>(), emptyList<Any>(),
                t.id == currentTrackId, page.artist, nav, { nav.playQueue(page.tracks, i, page.title) }, t,
                t.id == currentTrackId, t.durationMs, entity.id, emptyList<Any>(), emptyList<Any>(), page.artworkUrl.orEmpty(),
                { id: String -> nav.openArtist(id) }, i, 0, 0,
            ).invoke(currentComposer, 0)
        }
    }
}
