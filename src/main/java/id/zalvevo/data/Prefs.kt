/*
 * Stores player settings in the private "zalvevo" SharedPreferences file through typed properties.
 * init must run first: until then every getter returns its default and every setter does nothing.
 * Writes go through apply, so they are saved asynchronously. Recent searches are kept as one
 * newline-joined string holding the first 8 entries, and blank entries are dropped on read.
 */
package id.zalvevo.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Preferensi sederhana (kualitas putar, dll), disimpan di SharedPreferences.
 */
object Prefs {
    /**
     * This is null until init, and every accessor reaches it through safe calls.
     */
    private var sp: SharedPreferences? = null

    fun init(context: Context) {
        // Only the first call binds the file, and later calls are ignored.
        if (sp == null) {
            sp = context.getSharedPreferences("zalvevo", Context.MODE_PRIVATE)
        }
    }

    // Pure Mode (default ON).
    var pureMode: Boolean
        get() = sp?.getBoolean("pure_mode", true) ?: true
        set(v) { sp?.edit()?.putBoolean("pure_mode", v)?.apply() }

    // Utamakan aliran AAC. Default off.
    var preferAac: Boolean
        get() = sp?.getBoolean("prefer_aac", false) ?: false
        set(v) { sp?.edit()?.putBoolean("prefer_aac", v)?.apply() }

    // Durasi crossfade (detik). 0 = mati (bawaan).
    var crossfadeSec: Int
        get() = sp?.getInt("crossfade_sec", 0) ?: 0
        set(v) { sp?.edit()?.putInt("crossfade_sec", v)?.apply() }

    // Id skema tema; "elegan" = palet bawaan.
    var themeId: String
        get() = sp?.getString("theme_id", "elegan") ?: "elegan"
        set(v) { sp?.edit()?.putString("theme_id", v)?.apply() }

    // Riwayat pencarian (8 terakhir, disimpan di perangkat).
    var recentSearches: List<String>
        get() = sp?.getString("recent_searches", null)
            ?.split("\n")?.filter { it.isNotBlank() } ?: emptyList()
        set(v) { sp?.edit()?.putString("recent_searches", v.take(8).joinToString("\n"))?.apply() }

    // Laporan crash (default ON).
    var crashReportOptIn: Boolean
        get() = sp?.getBoolean("crash_report_opt_in", true) ?: true
        set(v) { sp?.edit()?.putBoolean("crash_report_opt_in", v)?.apply() }

    // Lagu terakhir: disimpan sebagai track id + posisi (ms) terakhir.
    var lastTrackId: String?
        get() = sp?.getString("last_track_id", null)
        set(v) { sp?.edit()?.putString("last_track_id", v)?.apply() }

    /**
     * This is stored apart from lastTrackId with its own apply, so both must be set to keep track
     * and position paired. It reads 0 when unset.
     */
    var lastPositionMs: Long
        get() = sp?.getLong("last_position_ms", 0L) ?: 0L
        set(v) { sp?.edit()?.putLong("last_position_ms", v)?.apply() }

    // Tampilkan badge — default ON.
    var showBadge: Boolean
        get() = sp?.getBoolean("show_badge", true) ?: true
        set(v) { sp?.edit()?.putBoolean("show_badge", v)?.apply() }
}
