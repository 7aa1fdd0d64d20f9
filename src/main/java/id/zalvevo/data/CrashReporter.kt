/*
 * Optionally forwards crashes and user actions to Sentry alongside CrashLog's local files. init
 * starts the SDK only when the DSN is non-blank and Prefs.crashReportOptIn is true. On success it
 * sets the started flag, which gates every other call here. Each outcome is logged through
 * CrashLog.breadcrumb. setOptIn stores the preference and then starts or closes the SDK straight
 * away. CrashLog.breadcrumb calls breadcrumb here, so every action goes both to the local file and
 * to Sentry.
 */
package id.zalvevo.data

import android.content.Context
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.SentryId

/**
 * Pelapor crash otomatis ke Sentry (online). Opt-in: hanya aktif kalau DSN sudah diisi
 * dan Prefs.crashReportOptIn=true.
 *
 * Breadcrumb diteruskan dari CrashLog (tee).
 * CrashLog tetap menyimpan crash lokal (Diagnosis offline) walau Sentry nonaktif/gagal.
 */
object CrashReporter {
    private const val SENTRY_DSN = "https://<public-key>@<org-id>.ingest.us.sentry.io/<project-id>"

    /**
     * Written by init and setOptIn and read before every SDK call; volatile so a change made on
     * one thread is seen on others.
     */
    @Volatile private var started = false

    val hasDsn: Boolean get() = SENTRY_DSN.isNotBlank()
    val isActive: Boolean get() = started

    /** Inisialisasi Sentry kalau DSN ada DAN user sudah opt-in. Idempotent. */
    fun init(context: Context) {
        // A failed earlier attempt leaves started false, so a later call tries again.
        if (started) return
        if (!hasDsn) {
            // CrashLog forwards this back to breadcrumb here, which returns at once because
            // started is still false, so there is no loop.
            CrashLog.breadcrumb("sentry init gagal: DSN kosong")
            return
        }
        if (!Prefs.crashReportOptIn) {
            CrashLog.breadcrumb("sentry init dilewati: opt-out")
            return
        }
        val result = runCatching {
            SentryAndroid.init(context.applicationContext) { options ->
                options.dsn = SENTRY_DSN
                options.isEnableAutoSessionTracking = true
                options.isAttachStacktrace = true
                options.environment = "production"
                options.release = "zalvevo@1.0.7"
                options.isSendDefaultPii = false
            }
            // Reached only if SentryAndroid.init did not throw; otherwise started stays false.
            started = true
            // Seeds the tag with the action recorded before startup, since earlier breadcrumbs
            // were never forwarded.
            Sentry.setTag("last_action", CrashLog.lastAction)
        }
        if (result.isSuccess) {
            // started is already true here, so this crumb also reaches Sentry.
            CrashLog.breadcrumb("sentry init ok")
        }
        result.exceptionOrNull()?.let {
            CrashLog.breadcrumb("sentry init gagal: ${it.javaClass.simpleName} ${it.message}")
        }
    }

    /**
     * Kirim laporan tes ke Sentry.
     * Inisialisasi dulu kalau perlu. Return pesan hasil.
     */
    fun sendTest(context: Context): String {
        if (!started) init(context)
        if (!started) {
            return "Sentry belum aktif (DSN/opt-in)"
        }
        val id = runCatching {
            Sentry.captureException(RuntimeException("Zalvevo laporan tes 1.0.3"))
        }.getOrNull()
        // Waits up to 5000 ms for the queued event to be sent.
        runCatching { Sentry.flush(5000) }
        CrashLog.breadcrumb("sentry laporan tes dikirim id=${id}")
        return if (id != null) "Laporan tes terkirim, cek dashboard Sentry" else "Gagal mengirim laporan tes"
    }

    /** Ubah opt-in. Matikan/hidupkan langsung. */
    fun setOptIn(context: Context, enabled: Boolean) {
        Prefs.crashReportOptIn = enabled
        // The preference is saved first so a later init respects it; disabling closes the SDK only
        // if it is running.
        if (enabled) init(context) else if (started) {
            runCatching { Sentry.close() }
            started = false
        }
    }

    /** Teruskan aksi (tee) ke breadcrumb Sentry bila aktif. */
    fun breadcrumb(action: String) {
        if (!started) return
        runCatching {
            val crumb = Breadcrumb().apply {
                message = action
                category = "zalvevo"
                level = SentryLevel.INFO
            }
            Sentry.addBreadcrumb(crumb)
            // Overwritten with each crumb, so events carry the newest action.
            Sentry.setTag("last_action", action)
        }
    }

    /** Kirim error non-fatal (opsional). */
    fun capture(error: Throwable): SentryId? {
        if (!started) return null
        // Returns null when inactive or when capture throws.
        return runCatching { Sentry.captureException(error) }.getOrNull()
    }
}
