/*
 * Keeps crash details in app-private files so a later launch can show why the app stopped. init
 * installs a process-wide uncaught-exception handler once. That handler writes a crash report
 * holding the stack trace, the last action and the breadcrumb tail, then passes the error on.
 * breadcrumb appends timestamped actions to a size-capped file and forwards them to CrashReporter.
 * diagnosisText joins the stored crash and the breadcrumbs for display. init must run first,
 * because breadcrumb writes nothing to disk while appContext is null.
 */
package id.zalvevo.data

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.system.exitProcess

/**
 * Crash catcher lokal.
 *
 * Dua cara:
 * 1. UncaughtExceptionHandler: crash Java (chain ke handler default agar tetap crash lalu system tutup).
 * 2. Breadcrumb: aksi terakhir user disimpan ke file, jadi kalau app close/ke-background lalu di-swipe
 *    (yang dibunuh sistem/OOM, TIDAK lewat handler #1), aksi terakhir tetap tampil di layar Diagnosis.
 */
object CrashLog {
    private const val CRASH_FILE = "last-crash.log"
    private const val CRUMB_FILE = "breadcrumbs.log"
    /**
     * Once the breadcrumb file grows past this 16 KiB, it is rewritten to hold only its last 8 *
     * 1024 characters, so it starts again from about half size.
     */
    private const val MAX_CRUMB_BYTES = 16 * 1024

    /**
     * Set by init; until then breadcrumb keeps the action only in memory and in CrashReporter.
     */
    @Volatile private var appContext: Context? = null

    /** Pasang handler + breadcrumb. Panggil sekali saat startup, sebelum apa pun. */
    fun init(context: Context) {
        appContext = context.applicationContext
        // appContext is refreshed on every call, but the handler is installed only once, so a
        // second init cannot chain the handler onto itself.
        if (installed) return
        installed = true
        val app = context.applicationContext
        // Captured before replacing it so the crash still reaches the earlier handling after the
        // report is written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                File(app.filesDir, CRASH_FILE).writeSync(
                    formatCrash(
                        context = app,
                        threadName = thread.name,
                        error = error,
                        atMs = System.currentTimeMillis(),
                        action = lastAction,
                        crumbs = breadcrumbs(app),
                    ),
                )
            }
            // With no earlier handler, the process ends itself; exitProcess(10) runs only if
            // killProcess has not already ended it.
            if (previous != null) {
                previous.uncaughtException(thread, error)
            } else {
                android.os.Process.killProcess(android.os.Process.myPid())
                exitProcess(10)
            }
        }
        // Recorded after appContext is set, so this first crumb reaches the file.
        breadcrumb("app start")
    }

    @Volatile private var installed = false

    /**
     * Written only by breadcrumb; read by the crash handler and by CrashReporter on other threads.
     */
    @Volatile var lastAction: String = "app start"
        private set

    /** Catat aksi user. Tercatat ke file agar tahan terhadap pembunuhan mendadak (swipe remove). */
    fun breadcrumb(action: String) {
        lastAction = action
        CrashReporter.breadcrumb(action)
        val app = appContext ?: return
        runCatching {
            val file = File(app.filesDir, CRUMB_FILE)
            val stamp = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
            // Append + sync agar bertahan saat proses dibunuh sebelum buffer flush.
            java.io.FileOutputStream(file, true).use { out ->
                out.write("$stamp $action\n".toByteArray())
                out.flush()
                // Forces the bytes to storage, so the line survives a kill that comes right after
                // this call.
                out.fd.sync()
            }
            // Jaga ukuran: potong ke ekor bila sudah besar.
            if (file.length() > MAX_CRUMB_BYTES) {
                // takeLast counts characters, not bytes: a 17,000-byte ASCII file keeps its final
                // 8,192 characters.
                val keepFrom = file.readText().takeLast(8 * 1024)
                file.writeSync(keepFrom)
            }
        }
    }

    /**
     * Returns at most the last 4000 characters, or "" when the file is missing or unreadable.
     */
    fun breadcrumbs(context: Context): String =
        runCatching {
            File(context.filesDir, CRUMB_FILE).takeIf { it.exists() }
                ?.readText()?.takeLast(4000).orEmpty()
        }.getOrDefault("")

    /** Isi crash tersimpan (termasuk aksi terakhir & breadcrumb), atau null kalau belum/bersih. */
    fun lastCrash(context: Context): String? =
        runCatching {
            // An empty file counts as no crash; a longer report is cut to its first 8000
            // characters.
            File(context.filesDir, CRASH_FILE).takeIf { it.exists() && it.length() > 0 }
                ?.readText()?.take(8000)
        }.getOrNull()

    /** Laporan gabungan buat ditampilkan di layar Diagnosis. */
    fun diagnosisText(context: Context): String = buildString {
        appendLine("Zalvevo Diagnosis")
        appendLine(lastCrash(context) ?: "Tidak ada crash Java tercatat (bila app close sendiri, kemungkinan dibunuh sistem/OOM — lihat breadcrumb terakhir di bawah).")
        appendLine("\nBreadcrumb terakhir:")
        append(breadcrumbs(context).ifBlank { "(kosong)" })
    }

    /**
     * Overwrites the file instead of appending and syncs it, so a new crash report replaces the
     * old one on storage before the handler continues.
     */
    private fun File.writeSync(text: String) {
        java.io.FileOutputStream(this, false).use { out ->
            out.write(text.toByteArray())
            out.flush()
            out.fd.sync()
        }
    }

    fun formatCrash(
        context: Context?,
        threadName: String,
        error: Throwable,
        atMs: Long,
        action: String = "",
        crumbs: String = "",
    ): String {
        val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }.toString()
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(atMs))
        // Any failure reading package info, or a null context, yields "?".
        val version = context?.runCatching {
            val info = packageManager.getPackageInfo(packageName, 0)
            "${info.versionName} (${info.longVersionCode})"
        }?.getOrNull() ?: "?"
        return buildString {
            appendLine("Crash $time versi=$version thread=$threadName")
            appendLine("Aksi terakhir: $action")
            // Only the first 80 trace lines are kept; a 200-line cause chain loses its last 120.
            append(trace.lineSequence().take(80).joinToString("\n"))
            if (crumbs.isNotBlank()) {
                appendLine("\n\nBreadcrumb:")
                append(crumbs)
            }
        }
    }
}
