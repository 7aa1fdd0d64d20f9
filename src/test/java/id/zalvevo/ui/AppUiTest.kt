/*
 * UI tests that drive MainActivity through ActivityScenario and a Compose test rule, against the
 * stub server and a bound playback host. Every test starts the server, binds the host, launches
 * the activity and waits for the controller. Shared helpers find text, scrolling lazy lists when
 * needed, and then tap, search or open the full player. The tests cover tabs and theme, search,
 * artist, album and genre pages, player controls, queue and lyrics, the library, the update
 * install flow, and crash diagnosis with its opt-in switch.
 */
package id.zalvevo.ui

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import id.zalvevo.MainActivity
import id.zalvevo.PacedAudioTrack
import id.zalvevo.PlaybackHost
import id.zalvevo.PlaybackHost.playing
import id.zalvevo.StubServer
import id.zalvevo.data.CrashLog
import id.zalvevo.data.LibraryStore
import id.zalvevo.data.Prefs
import id.zalvevo.player.PlayerController
import id.zalvevo.player.RepeatMode
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The screens' jobs, driven through MainActivity against the stand-in server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [PacedAudioTrack::class])
class AppUiTest {
    /**
     * An empty rule, because launch starts the activity through ActivityScenario and not through
     * the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * PlayerController.get is called again on every access instead of being kept in a field.
     */
    private val c get() = PlayerController.get(app)
    /**
     * Nullable and reassignable because the crash test closes the activity and launches it again.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun start() {
        StubServer.start()
        PlaybackHost.bind()
        launch()
    }

    @After fun stop() {
        // The activity closes before the controller is released and the host unbound.
        scenario?.close()
        c.release()
        PlaybackHost.unbind()
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        PlaybackHost.waitFor("controller") { c.controller != null }
    }

    /**
     * The unmerged tree is searched so that text inside merged rows still matches on its own node;
     * part switches to substring matching.
     */
    private fun nodes(s: String, part: Boolean = false) = rule.onAllNodesWithText(s, substring = part, useUnmergedTree = true)

    /** True once s is composed; lazy lists are scrolled to it first. */
    private fun shown(s: String, part: Boolean): Boolean {
        if (nodes(s, part).fetchSemanticsNodes().isNotEmpty()) return true
        val lists = rule.onAllNodes(hasScrollToNodeAction())
        // Each scrollable list is tried in turn; performScrollToNode throws when the list has no
        // match, runCatching turns that into false, and any stops at the first list that succeeds.
        return (0 until lists.fetchSemanticsNodes().size).any { i ->
            runCatching { lists[i].performScrollToNode(hasText(s, substring = part)) }.isSuccess
        }
    }

    /**
     * Waits up to 20 seconds; on timeout, it throws an AssertionError holding the printed tree of
     * every root so the missing text can be traced.
     */
    private fun waitText(s: String, part: Boolean = false) =
        runCatching { rule.waitUntil(20_000) { shown(s, part) } }.getOrElse {
            throw AssertionError("no \"$s\" in:\n" + rule.onAllNodes(isRoot()).let { r ->
                (0 until r.fetchSemanticsNodes().size).joinToString("\n") { r[it].printToString() }
            })
        }

    private fun scrollTo(s: String) {
        waitText(s)
        // performScrollTo fails for nodes outside a scrollable parent, and that failure is
        // ignored.
        runCatching { nodes(s)[0].performScrollTo() }
    }

    private fun tap(s: String) {
        scrollTo(s)
        // Only the first match is clicked, and waitForIdle lets recomposition settle before the
        // next step.
        nodes(s)[0].performClick()
        rule.waitForIdle()
    }

    private fun optInSwitch() {
        // Settings rows carry no semantics of their own: the switch is the one level with the title.
        scrollTo("Kirim laporan crash")
        val y = nodes("Kirim laporan crash")[0].fetchSemanticsNode().boundsInRoot.center.y
        val switches = rule.onAllNodes(isToggleable())
        val shown = switches.fetchSemanticsNodes().withIndex().filter { !it.value.boundsInRoot.isEmpty }
        // Only visible switches, those with non-empty bounds, are compared. For example, with the
        // title centred at y 500 and switches at 120 and 505, the one at 505 is clicked.
        switches[shown.minBy { kotlin.math.abs(it.value.boundsInRoot.center.y - y) }.index].performClick()
        rule.waitForIdle()
    }

    /**
     * Back is sent through the activity's dispatcher and not through a system key event.
     */
    private fun back() { scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }
    private fun tapIcon(desc: String) {
        // Icon buttons are found by content description, which can appear only after
        // recomposition, so the helper waits up to 20 seconds.
        rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription(desc)[0].performClick(); rule.waitForIdle()
    }

    private fun search(q: String) {
        tap("Cari")
        // Replacement clears any earlier query, and the IME action submits it.
        rule.onNodeWithTag("search").performTextReplacement(q)
        rule.onNodeWithTag("search").performImeAction()
    }

    private fun playFromSearch() {
        search("senja")
        tap("Senja Jingga")
        playing(c, "zvSenja0001")
    }

    /** The home tab shows no track titles, so the title tapped there is the mini player's. */
    private fun openPlayer() {
        tap("Beranda")
        // current!! requires something to be playing, so callers start playback first.
        tap(c.state.value.current!!.title)
        waitText("DIPUTAR DARI")
    }

    @Test fun tabsOpenAndThemeChoicePersists() {
        waitText("Genre")
        tap("Koleksi"); waitText("Riwayat")
        tap("Cari"); waitText("Lagu, artis, album")
        tap("Pengaturan"); tap("Glass Blur")
        assertEquals("glass", Prefs.themeId)
        // Recreating the activity checks that the saved theme id is read back into TuneTheme.
        scenario!!.recreate()
        assertEquals(ThemeKind.GLASS, TuneTheme.kind)
    }

    @Test fun searchShowsSuggestionsThenGroupedResults() {
        tap("Cari")
        // A two-letter prefix is enough to show suggestions; tapping one runs the search and puts
        // it first in recent searches.
        rule.onNodeWithTag("search").performTextInput("pa")
        waitText("Pasar Malam")
        tap("Pasar Malam")
        waitText("Lagu")
        waitText("Pasar Malam")
        assertEquals(listOf("Pasar Malam"), Prefs.recentSearches.take(1))
        search("sari")
        // Grouped results show the Artis and Album headings next to the matching entries.
        for (s in listOf("Artis", "Album", "Sari Wulandari", "Senja di Kota")) waitText(s)
    }

    @Test fun artistAndAlbumOpenAndPlay() {
        search("sari")
        tap("Sari Wulandari")
        waitText("ARTIS")
        tap("Putar")
        // Playing from the artist page must start a track whose artistId is that artist.
        PlaybackHost.waitFor("artist play") { c.state.value.isPlaying && c.state.value.current?.artistId == "UCsariWulandari00000001" }
        // Back leaves the artist page before the album search.
        back()
        search("laut")
        tap("Laut Biru")
        tap("Ombak Biru")
        playing(c, "zvOmbak0004")
    }

    @Test fun genreOpensAndPlays() {
        tap("Rock")
        tap("Ombak Biru")
        playing(c, "zvOmbak0004")
    }

    @Test fun miniAndFullPlayerControlPlayback() {
        playFromSearch()
        tapIcon("Jeda")
        PlaybackHost.waitFor("paused") { !c.state.value.isPlaying }
        tapIcon("Putar"); playing(c, "zvSenja0001")
        tapIcon("Berikutnya")
        PlaybackHost.waitFor("next") { c.state.value.current?.id != "zvSenja0001" }
        openPlayer()
        tapIcon("Acak"); assertTrue(c.state.value.shuffle)
        // The description names the current mode, so one tap from OFF lands on ALL.
        tapIcon("Ulang OFF"); assertEquals(RepeatMode.ALL, c.state.value.repeat)
    }

    @Test fun queueAndLyricsShowAndLyricTapSeeks() {
        playFromSearch()
        openPlayer()
        tapIcon("Antrean"); waitText("Senja Jingga")
        tapIcon("Kembali")
        tapIcon("Lirik")
        tap("Pulanglah sebelum malam")
        // Tapping a lyric line seeks, and the test waits until the position is at least 2750 ms.
        PlaybackHost.waitFor("seek") { (c.controller?.currentPosition ?: 0) >= 2750 }
    }

    @Test fun favouritesAndPlaylistsChangeTheLibrary() {
        playFromSearch()
        openPlayer()
        tapIcon("Tambah ke favorit")
        assertTrue(LibraryStore.isFavorite("zvSenja0001"))
        tapIcon("Tutup")
        tap("Koleksi"); tap("Favorit"); waitText("Senja Jingga")
        tap("Playlist")
        // The new-playlist field is found by its placeholder text.
        rule.onAllNodes(hasText("Nama playlist baru"))[0].performTextInput("Malam")
        // A new playlist starts with no tracks, so its row shows 0 lagu.
        tap("Buat"); waitText("0 lagu")
        tapIcon("Hapus Malam")
        assertTrue(LibraryStore.playlists().none { it.name == "Malam" })
    }

    @Test fun settingsShowNewerVersionAndRunTheInstallFlow() {
        tap("Pengaturan")
        waitText("Perbarui ke 1.0.8"); waitText("Pencarian lebih cepat", part = true)
        tap("Perbarui ke 1.0.8")
        // Without install permission, the first tap only opens the unknown-sources settings
        // screen.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        // Granting the permission through the shadow package manager makes the second tap download
        // and open the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        tap("Perbarui ke 1.0.8")
        waitText("membuka installer", part = true)
        PlaybackHost.waitFor("installer") { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        // Puts the shadow permission back to false.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    }

    @Test fun crashShowsInDiagnosisNextStartAndOptInSwitches() {
        // The activity closes first so the crash is read on a fresh launch.
        scenario!!.close()
        // A fresh process start: the handler that ends the process stands behind the crash log.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        // Reflection clears the private installed flag so that init installs its handler again in
        // this process.
        CrashLog::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
        CrashLog.init(app)
        // The thread throws on its own and is joined, so the crash log has been written before the
        // relaunch.
        thread { throw IllegalStateException("uji crash") }.join()
        launch()
        tap("Pengaturan"); tap("Diagnosis")
        waitText("uji crash", part = true)
        assertTrue(Prefs.crashReportOptIn)
        // Opt-in starts true here; the helper flips the switch next to the crash report title.
        optInSwitch()
        assertFalse(Prefs.crashReportOptIn)
        tap("Kirim laporan tes")
        // With opt-in off, the test report shows the Sentry message instead of sending.
        waitText("Sentry belum aktif", part = true)
        optInSwitch()
        assertTrue(Prefs.crashReportOptIn)
    }
}
