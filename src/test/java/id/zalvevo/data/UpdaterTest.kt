/*
 * Tests the update flow against the local stub server. Updater.check reads the feed into version,
 * notes and an isNewer flag. canInstall and installPermissionIntent cover the unknown-sources
 * permission. Updater.download saves the package into the cache, reports progress and a message,
 * and then starts the installer. Before and after each test, the server and feed properties are
 * aimed at the stub, so a test that clears or overrides them does not leak into the next.
 */
package id.zalvevo.data

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import id.zalvevo.PlaybackHost
import id.zalvevo.StubServer
import java.io.File
import java.util.Collections
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Base URL of the stub, filled in by pointAtStub before every test.
     */
    private lateinit var base: String

    // StubServer sets the properties only on its first start, so each test puts them back.
    @Before fun rebindStores() = PlaybackHost.freshStores(ctx)

    @Before @After fun pointAtStub() {
        base = StubServer.start()
        System.setProperty("zalvevo.server", base)
        System.setProperty("zalvevo.updateFeedUrl", "$base/update.json")
    }

    @Test fun feedGivesNewerVersionWithNotes() {
        val info = runBlocking { Updater.check(ctx) }
        assertEquals("1.0.8", info.versionName)
        assertTrue(info.isNewer)
        assertTrue(info.notes.isNotBlank())
    }

    @Test fun sameVersionIsNotNewer() {
        // The query parameter changes the version the feed reports, and a feed reporting 1.0.7
        // must come back as not newer.
        System.setProperty("zalvevo.updateFeedUrl", "$base/update.json?version=1.0.7")
        assertFalse(runBlocking { Updater.check(ctx) }.isNewer)
    }

    @Test fun unreachableFeedThrows() {
        // Port 1 on loopback has no listener, so the request fails and check lets the exception
        // out instead of returning a default.
        System.clearProperty("zalvevo.server")
        System.setProperty("zalvevo.updateFeedUrl", "http://127.0.0.1:1/update.json")
        assertThrows(Exception::class.java) { runBlocking { Updater.check(ctx) } }
    }

    @Test fun permissionIntentWhenInstallNotAllowed() {
        // The Robolectric package manager does not allow package installs by default, so the
        // permission path is the one taken.
        assertFalse(Updater.canInstall(ctx))
        val i = Updater.installPermissionIntent(ctx)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.action)
        assertEquals("package:" + ctx.packageName, i.dataString)
    }

    @Test fun downloadReportsProgressAndStartsInstall() {
        val info = runBlocking { Updater.check(ctx) }
        // Synchronized because the progress callback runs on the download thread while the test
        // thread reads the list.
        val progress = Collections.synchronizedList(mutableListOf<Int>())
        var message = ""
        val t = thread { runBlocking { Updater.download(ctx, info, { progress += it }, { message = it }) } }
        // The download thread waits on work posted to the main looper, so the test thread idles
        // that looper every 5 ms until the thread ends.
        while (t.isAlive) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        assertEquals("Mengunduh selesai, membuka installer…", message)
        assertTrue(progress.contains(100))
        // After 100 the last value is -1, which closes the progress report.
        assertEquals(-1, progress.last())
        assertTrue(File(ctx.cacheDir, "updates/zalvevo-1.0.8.apk").length() > 0)
        val started = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("application/vnd.android.package-archive", started.type)
    }

    @Test fun failedDownloadReportsError() {
        System.clearProperty("zalvevo.server")
        val info = Updater.UpdateInfo("1.0.8", 108, "", "http://127.0.0.1:1/update/x.apk", true)
        val progress = mutableListOf<Int>()
        var message = ""
        runBlocking { Updater.download(ctx, info, { progress += it }, { message = it }) }
        assertTrue(message.startsWith("Unduhan gagal: "))
        // A failed download reports only -1, with no percentages before it.
        assertEquals(listOf(-1), progress)
    }
}
