/*
 * Starts the local server and binds the playback service, then launches MainActivity and waits for
 * each of the four tab labels. It checks the "app foreground" breadcrumb and draws the window into
 * a PNG. The server and binding come before launch, and release and unbind come after it.
 */
package id.zalvevo

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import id.zalvevo.data.CrashLog
import id.zalvevo.player.PlayerController
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start (scripts/start.sh runs this alone): MainActivity against the stand-in server
 * opens on its tabs, and its first screen is drawn to target/start.png for a person to look at.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun opensOnTabsAndWritesScreenshot() {
        StubServer.start()
        val app = PlaybackHost.bind()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            for (tab in listOf("Beranda", "Cari", "Koleksi", "Pengaturan"))
                // Each label gets up to 20 s; a label missing from every node fails the test here.
                rule.waitUntil(20_000) { rule.onAllNodesWithText(tab).fetchSemanticsNodes().isNotEmpty() }
            assertTrue(CrashLog.breadcrumbs(app).contains("app foreground"))
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                // decorView is drawn after the tabs appear, so the picture shows the laid-out
                // first screen; a window with zero width or height would make createBitmap throw.
                root.draw(Canvas(shot))
                File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        // The controller is released before unbind destroys the service it is connected to.
        PlayerController.get(app).release()
        PlaybackHost.unbind()
    }
}
