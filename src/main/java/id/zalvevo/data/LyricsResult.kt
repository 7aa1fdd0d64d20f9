package id.zalvevo.data

/** Hasil lirik: baris-baris lirik dan apakah ber-timestamp (synced). */
data class LyricsResult(val lines: List<LyricLine>, val synced: Boolean)
