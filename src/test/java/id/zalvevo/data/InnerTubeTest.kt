/*
 * Exercises InnerTube search, suggestions, artist and collection pages, playable-format choice and
 * lyrics against the local server, whose fixed data the expected values match. againstServer
 * points requests elsewhere in two tests: one at a port with no listener, one at a socket that
 * cuts its reply short.
 */
package id.zalvevo.data

import id.zalvevo.StubServer
import id.zalvevo.player.AudioFormatSelector
import java.io.IOException
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InnerTubeTest {
    /**
     * StubServer.start returns the saved URL after the first call, so only the first test pays for
     * starting the process.
     */
    @Before fun setUp() { StubServer.start() }

    @Test fun searchGivesSongs() {
        val songs = runBlocking { InnerTube.search("senja") }
        val first = songs.first()
        assertEquals("zvSenja0001", first.id)
        assertEquals("Senja Jingga", first.title)
        assertEquals("Sari Wulandari", first.artist)
        assertEquals("UCsariWulandari00000001", first.artistId)
        assertEquals(205_000L, first.durationMs)
        assertNotNull(first.artworkUrl)
    }

    @Test fun searchGroupedGivesArtistsAlbumsPlaylists() {
        val r = runBlocking { InnerTube.searchGrouped("sari") }
        assertEquals("UCsariWulandari00000001", r.artists.first().id)
        assertEquals("MPREb_senjaDiKota01", r.albums.first().id)
        assertTrue(r.playlists.any { it.id == "VLPLsantaiSore000001" })
        assertTrue(r.songs.isNotEmpty())
    }

    @Test fun suggestionsForPrefix() {
        val s = runBlocking { InnerTube.suggestions("pa") }
        assertEquals("Pasar Malam", s.first())
        assertTrue("Kopi Pagi" in s)
    }

    /** Points InnerTube at another server for block, then back at the stand-in. */
    private fun againstServer(url: String, block: () -> Unit) {
        // Read before the override so finally can restore it even when block throws.
        val server = System.getProperty("zalvevo.server")
        System.setProperty("zalvevo.server", url)
        try { block() } finally { System.setProperty("zalvevo.server", server) }
    }

    @Test fun blankSuggestionInputMakesNoRequest() {
        // Nothing listens on port 1, so any request would fail.
        againstServer("http://127.0.0.1:1") {
            assertTrue(runBlocking { InnerTube.suggestions("  ") }.isEmpty())
        }
    }

    @Test fun bodyCutOffMidwayFailsInsteadOfHanging() {
        // Port 0 lets the system choose a free port, read back through localPort.
        val socket = ServerSocket(0)
        thread {
            socket.accept().use { s ->
                val input = s.getInputStream().bufferedReader()
                // Reads the request headers up to the blank line, takes the last Content-Length
                // and consumes that much body, so the reply comes only after the whole request has
                // been read.
                val length = generateSequence { input.readLine() }.takeWhile { it.isNotEmpty() }
                    .last { it.startsWith("Content-Length", true) }.substringAfter(':').trim().toInt()
                repeat(length) { input.read() }
                // Promises 100 bytes but sends four, then use closes the socket, so the client
                // meets end of stream mid-body. withTimeout turns a hang into a failure, because
                // its timeout exception is not an IOException.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"a\"".toByteArray())
            }
        }
        socket.use {
            againstServer("http://127.0.0.1:${socket.localPort}") {
                assertThrows(IOException::class.java) {
                    runBlocking { withTimeout(5_000) { InnerTube.musicPost("search", JSONObject()) } }
                }
            }
        }
    }

    @Test fun artistPageFills() {
        val p = runBlocking { innerTubeArtistPage("UCsariWulandari00000001") }
        assertEquals("Sari Wulandari", p.name)
        assertTrue(p.description.isNotBlank())
        // Checks that the artwork URL carries the "=w1200-h675" size suffix.
        assertTrue(p.artworkUrl!!.contains("=w1200-h675"))
        assertEquals(3, p.topSongs.size)
        assertEquals(listOf("Album", "Playlist"), p.sections.map { it.title })
        assertEquals(EntityType.ALBUM, p.sections[0].entities.first().type)
    }

    @Test fun collectionPageFills() {
        val album = runBlocking { innerTubeCollectionPage("MPREb_senjaDiKota01") }
        assertEquals("Senja di Kota", album.title)
        assertEquals("Sari Wulandari", album.artist)
        assertEquals("UCsariWulandari00000001", album.artistId)
        assertEquals(3, album.tracks.size)
        assertEquals("Sari Wulandari", album.tracks.first().artist)
        assertEquals(album.artworkUrl, album.tracks.first().artworkUrl)
        val playlist = runBlocking { innerTubeCollectionPage("VLPLsantaiSore000001") }
        assertEquals(4, playlist.tracks.size)
    }

    @Test fun resolvePlayablePicksNextAfterRejectedPreflight() {
        // As the player ranks without an Opus decoder: AAC 130k is rejected, AAC 50k is picked.
        val r = runBlocking {
            InnerTube.resolvePlayable("zvSenja0001") { f -> AudioFormatSelector.ranked(f.filterNot { it.isOpus }, false) }
        }
        // Index 1 means the first ranked candidate was passed over; the diagnostics must name its
        // itag and the 403 together.
        assertEquals(1, r.chosenIndex)
        assertEquals(139, r.candidates[r.chosenIndex].itag)
        assertTrue(InnerTube.lastDiagnostics.any { it.contains("itag 140") && it.contains("HTTP 403") })
    }

    @Test fun noFormatsThrows() {
        // Covers a track whose data yields no formats, while the next test covers one where every
        // candidate fails preflight; both must raise InnerTubeException.
        assertThrows(InnerTube.InnerTubeException::class.java) {
            runBlocking { InnerTube.resolvePlayable("zvJalan0005") { AudioFormatSelector.ranked(it, false) } }
        }
    }

    @Test fun allPreflightsRejectedThrows() {
        assertThrows(InnerTube.InnerTubeException::class.java) {
            runBlocking { InnerTube.resolvePlayable("zvSawah0007") { AudioFormatSelector.ranked(it, false) } }
        }
    }

    @Test fun lyricsParseSyncedLines() {
        val l = runBlocking { Lyrics.fetch(Track("zvSenja0001", "Senja Jingga", "Sari Wulandari")) }!!
        assertTrue(l.synced)
        assertEquals(4, l.lines.size)
        // A synced line's timestamp is in milliseconds, here 500 for the first line.
        assertEquals(500L, l.lines[0].timeMs)
        assertEquals("Langit jingga di ujung jalan", l.lines[0].text)
        // Both fetches use !!, so a null result fails the test; this track's lyrics must parse as
        // not synced.
        val plain = runBlocking { Lyrics.fetch(Track("zvRindu0003", "Rindu Tak Bertepi", "Sari Wulandari")) }!!
        assertFalse(plain.synced)
    }
}
