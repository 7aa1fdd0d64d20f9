package id.zalvevo

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import id.zalvevo.data.LibraryStore
import id.zalvevo.data.Prefs
import id.zalvevo.player.PlaybackService
import id.zalvevo.player.PlayerController
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Robolectric binds no service by itself: hand the controller PlaybackService's binder, as Android would. */
object PlaybackHost {
    private var last: ServiceController<PlaybackService>? = null

    fun bind(): Application {
        val app = ApplicationProvider.getApplicationContext<Application>().also { freshStores(it) }
        val service = Robolectric.buildService(PlaybackService::class.java).create().also { last = it }.get()
        val binder = service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
        return app
    }

    /** Media3 keeps sessions in a static registry: each test destroys its service before the next binds. */
    fun unbind() {
        last?.destroy()
        last = null
    }

    /** Prefs, LibraryStore and FileProvider's path cache keep the first Application's, as in one process: rebind them to this test's. */
    fun freshStores(app: Application) {
        for ((store, fields) in listOf(Prefs to listOf("sp"), LibraryStore to listOf("sp", "filesDir", "playlistCache")))
            for (f in fields) store.javaClass.getDeclaredField(f).apply { isAccessible = true }.set(store, null)
        Prefs.init(app)
        LibraryStore.init(app)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Runs the main looper (and the clock) until cond holds, or fails after about 30 s of fake time. */
    fun waitFor(what: String, cond: () -> Boolean) {
        repeat(600) {
            if (cond()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    fun playing(c: PlayerController, id: String) = waitFor("playing $id") {
        c.state.value.current?.id == id && c.state.value.isPlaying
    }
}
