/*
 * Initialises the app-wide stores when the process starts, then keeps a breadcrumb trail in the
 * crash log. It logs foreground and background changes worked out from a count of started
 * activities, every screen on/off broadcast, a memory line every two minutes, and memory-pressure
 * callbacks. The memory-pressure callbacks also shrink the art cache. Every breadcrumb ends with
 * the same snapshot text from memoryLine().
 */
package id.zalvevo

import id.zalvevo.data.CrashLog
import id.zalvevo.data.CrashReporter
import id.zalvevo.data.LibraryStore
import id.zalvevo.data.Prefs
import id.zalvevo.ui.ArtCache

/**
 * Forensic trail in the crash log: lifecycle breadcrumbs (screen on/off, background/foreground
 * with a memory snapshot, a periodic memory line), plus forwarding memory-pressure callbacks
 * (onTrimMemory/onLowMemory) to the art cache.
 */
class ZalvevoApplication : android.app.Application() {
    /**
     * Main-looper handler that owns the self-reposting memory timer started in registerForensics.
     */
    private val handler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Number of activities between onStart and onStop. Going from 0 to 1 logs foreground, and
     * going from 1 to 0 logs background. When moving from activity A to B, B starts (count 2)
     * before A stops (count 1), so no breadcrumb is written.
     */
    private var startedActivities = 0

    override fun onCreate() {
        super.onCreate()
        // Each step is guarded on its own so one failing init doesn't stop the ones after it.
        runCatching { CrashLog.init(this) }
        runCatching { Prefs.init(this) }
        runCatching { LibraryStore.init(this) }
        runCatching { CrashReporter.init(this) }
        runCatching { registerForensics() }
    }

    /**
     * Sizes come from integer division by 1048576, so 3221225472 bytes of available memory reads
     * as 3072MB. If no ActivityManager is returned, MemoryInfo keeps its default values.
     */
    private fun memoryLine(): String {
        val am = getSystemService(android.app.ActivityManager::class.java)
        val mi = android.app.ActivityManager.MemoryInfo()
        am?.getMemoryInfo(mi)
        val rt = Runtime.getRuntime()
        // Heap in use is the bytes allocated in the current heap minus its free bytes, not the
        // maximum heap size.
        val heap = (rt.totalMemory() - rt.freeMemory()) / 1048576
        return "mem avail=${mi.availMem / 1048576}MB low=${mi.lowMemory} heap=${heap}MB"
    }

    private fun registerForensics() {
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(a: android.app.Activity) {
                startedActivities++
                if (startedActivities == 1) CrashLog.breadcrumb("app foreground ${memoryLine()}")
            }
            override fun onActivityStopped(a: android.app.Activity) {
                startedActivities--
                if (startedActivities == 0) CrashLog.breadcrumb("app background ${memoryLine()}")
            }
            override fun onActivityCreated(a: android.app.Activity, b: android.os.Bundle?) {}
            override fun onActivityResumed(a: android.app.Activity) {}
            override fun onActivityPaused(a: android.app.Activity) {}
            override fun onActivitySaveInstanceState(a: android.app.Activity, b: android.os.Bundle) {}
            override fun onActivityDestroyed(a: android.app.Activity) {}
        })
        // Any action other than SCREEN_OFF gets the second word, and the filter below only lets
        // SCREEN_ON through besides it.
        val screenReceiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(c: android.content.Context, i: android.content.Intent) {
                CrashLog.breadcrumb(
                    "layar ${if (i.action == android.content.Intent.ACTION_SCREEN_OFF) "mati" else "nyala"} ${memoryLine()}",
                )
            }
        }
        registerReceiver(screenReceiver, android.content.IntentFilter().apply {
            addAction(android.content.Intent.ACTION_SCREEN_OFF)
            addAction(android.content.Intent.ACTION_SCREEN_ON)
        })
        // Memory breadcrumb every two minutes.
        handler.postDelayed(object : Runnable {
            override fun run() {
                CrashLog.breadcrumb(memoryLine())
                // The runnable reposts itself, so each 120000 ms wait starts when the previous run
                // ends.
                handler.postDelayed(this, 120_000)
            }
        }, 120_000)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // The breadcrumb and the trim are guarded separately, so a failed log write still lets the
        // cache shrink.
        runCatching { CrashLog.breadcrumb("onTrimMemory level=$level ${memoryLine()}") }
        runCatching { ArtCache.trim(level) }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        runCatching { CrashLog.breadcrumb("onLowMemory ${memoryLine()}") }
        // onLowMemory gives no level, so the strongest trim level is passed.
        runCatching { ArtCache.trim(android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE) }
    }
}
