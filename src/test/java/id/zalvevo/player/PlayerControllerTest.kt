/*
 * Drives PlayerController through a bound playback service, with the AudioTrack shadow replaced by
 * PacedAudioTrack. The tests cover queue navigation, format fallback, offline downloads, auto and
 * manual failures, and the pure rules in QueueLogic and NetworkRetry. setUp must start the stub,
 * bind the host, get the controller, connect, and then wait until c.controller exists, because
 * every command goes through it. tearDown releases the controller before unbinding.
 */
package id.zalvevo.player

import id.zalvevo.PacedAudioTrack
import id.zalvevo.PlaybackHost
import id.zalvevo.PlaybackHost.playing
import id.zalvevo.PlaybackHost.waitFor
import id.zalvevo.StubServer
import id.zalvevo.data.LibraryStore
import id.zalvevo.data.Track
import android.os.Looper
import java.io.IOException
import java.time.Duration
import java.net.UnknownHostException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class PlayerControllerTest {
    private lateinit var c: PlayerController
    /**
     * The id doubles as the title and every track shares one artist.
     */
    private fun t(id: String) = Track(id, id, "Artis")

    @Before fun setUp() {
        StubServer.start()
        c = PlayerController.get(PlaybackHost.bind())
        c.connect()
        waitFor("controller") { c.controller != null }
    }

    @After fun tearDown() {
        c.release()
        PlaybackHost.unbind()
    }

    @Test fun queuePlaysThroughServiceAndControlsChangeState() {
        c.playQueue(listOf(t("zvSenja0001"), t("zvHujan0002"), t("zvOmbak0004")), 0)
        playing(c, "zvSenja0001")
        // itag 140 is refused by the server, so the next-ranked format plays.
        assertEquals(139, c.state.value.format?.itag)
        c.next(); playing(c, "zvHujan0002")
        c.previous(); playing(c, "zvSenja0001")
        // Seeking is asynchronous, so the test polls until the reported position reaches 1500 ms.
        c.seekTo(1500); waitFor("seek") { (c.controller?.currentPosition ?: 0) >= 1500 }
        c.toggleShuffle(); assertTrue(c.state.value.shuffle)
        c.cycleRepeat(); assertEquals(RepeatMode.ALL, c.state.value.repeat)
        c.setSleepTimer(1); assertTrue(c.state.value.sleepEndsAtMs > 0)
        // One minute of virtual main-looper time is enough for the timer to fire; after that,
        // playback is paused and sleepEndsAtMs goes back to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        waitFor("sleep pause") { c.controller?.playWhenReady == false }
        assertEquals(0L, c.state.value.sleepEndsAtMs)
    }

    @Test fun downloadedTrackIsSavedAndPlaysOffline() {
        c.download(t("zvHujan0002"))
        // The download runs in the background, so the test polls LibraryStore until it knows the
        // file.
        waitFor("download") { LibraryStore.downloadFile("zvHujan0002") != null }
        assertEquals("downloads", LibraryStore.downloadFile("zvHujan0002")!!.parentFile!!.name)
        c.playQueue(listOf(t("zvHujan0002")), 0)
        playing(c, "zvHujan0002")
        // A local file plays under the client name OFFLINE instead of a server format.
        assertEquals("OFFLINE", c.state.value.format?.clientName)
    }

    @Test fun failedStreamMovesToNextCandidate() {
        c.playQueue(listOf(t("zvKopi00006")), 0)
        waitFor("fallback") { c.state.value.format?.itag == 139 && c.state.value.isPlaying }
    }

    @Test fun failedAutoAdvancedTrackIsSkipped() {
        c.playQueue(listOf(t("zvOmbak0004"), t("zvJalan0005"), t("zvSawah0007"), t("zvKopi00006")), 0)
        playing(c, "zvOmbak0004")
        // auto = true marks the advance as automatic, and failing tracks are then passed over
        // without leaving an error.
        c.next(auto = true)
        // zvJalan0005 has no formats and zvSawah0007 refuses every stream: both are skipped.
        playing(c, "zvKopi00006")
        assertNull(c.state.value.error)
    }

    @Test fun failedManualTrackShowsError() {
        c.playQueue(listOf(t("zvJalan0005")), 0)
        waitFor("error") { c.state.value.error != null }
        // A manually chosen track that fails sets error and also clears the loading flag.
        assertFalse(c.state.value.isLoading)
    }

    /**
     * Worked cases: an empty queue gives null. With size 5 at index 2 and RepeatMode.ONE, a true
     * third argument stays on 2, while false moves to 3. A last argument of 4 is used as given. A
     * last argument of 2, the current index, gives 3. With size 3 at index 2, RepeatMode.ALL wraps
     * to 0, and a false third argument wraps to 0 even with OFF. A true third argument with OFF
     * gives null at the end.
     */
    @Test fun queueLogicRules() {
        assertNull(QueueLogic.nextIndex(0, 0, true, RepeatMode.ALL, false, null))
        assertEquals(2, QueueLogic.nextIndex(5, 2, true, RepeatMode.ONE, false, null))
        assertEquals(3, QueueLogic.nextIndex(5, 2, false, RepeatMode.ONE, false, null))
        assertEquals(4, QueueLogic.nextIndex(5, 2, false, RepeatMode.OFF, true, 4))
        assertEquals(3, QueueLogic.nextIndex(5, 2, false, RepeatMode.OFF, true, 2))
        assertEquals(0, QueueLogic.nextIndex(3, 2, true, RepeatMode.ALL, false, null))
        assertEquals(0, QueueLogic.nextIndex(3, 2, false, RepeatMode.OFF, false, null))
        assertNull(QueueLogic.nextIndex(3, 2, true, RepeatMode.OFF, false, null))
    }

    @Test fun networkFailuresAndAttemptIds() {
        // A network failure is recognised both by an UnknownHostException cause and by the
        // resolve-host message text, while an HTTP 403 state error is not one.
        assertTrue(PlayerController.NetworkRetry.isNetworkFailure(IOException("x", UnknownHostException("h"))))
        assertTrue(PlayerController.NetworkRetry.isNetworkFailure(IOException("Unable to resolve host music")))
        assertFalse(PlayerController.NetworkRetry.isNetworkFailure(IllegalStateException("HTTP 403")))
        // Attempt ids split on "|"; three parts give the last two as numbers, and two parts give
        // null.
        assertEquals(5 to 2, c.parseAttempt("abc|5|2"))
        assertNull(c.parseAttempt("abc|5"))
    }
}
