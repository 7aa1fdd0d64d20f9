/*
 * Finds a playable stream for a video by asking each client for formats, ranking them with the
 * caller's `rank`, and probing each with `preflight` until one answers 2xx. There are up to two
 * rounds, and the second runs after `refreshSession`. Notes pile up in `notes`, and the last 80
 * are copied to `lastDiagnostics` before any return or throw.
 */
package id.zalvevo.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun InnerTube.resolvePlayable(
    videoId: String,
    rank: (List<StreamFormat>) -> List<StreamFormat>
): InnerTube.ResolvedStream = withContext(Dispatchers.IO) {
    val notes = mutableListOf<String>()
    repeat(2) { attempt ->
        // The second round retries every client with a fresh session
        if (attempt == 1) {
            notes.add("Semua client gagal — coba sesi segar")
            lastDiagnostics = notes.takeLast(80)
            refreshSession()
            // After the refresh, the last entry of `lastDiagnostics` is copied back into `notes`.
            notes.addAll(lastDiagnostics.takeLast(1))
        }
        for (c in clients()) {
            val formats = try {
                playerFormatsForClient(videoId, c, notes)
            } catch (e: Exception) {
                notes.add("${c.name}: ${e.message}")
                emptyList()
            }
            if (formats.isEmpty()) continue
            // `distinctBy` keeps the first format for each itag, so the ranked order stays the
            // same.
            val ranked = rank(formats).distinctBy { it.itag }
            for ((i, f) in ranked.withIndex()) {
                val code = preflight(f)
                notes.add("Preflight ${f.clientName} itag ${f.itag} ${f.badge}: HTTP $code")
                // In round one, a rejected index 0 moves on to index 1, and a rejected index 1
                // breaks to the next client; round two tries every format.
                if (code !in 200..299) {
                    // On the first round, move on to the next client after two rejected formats
                    if (attempt == 0 && i >= 1) break
                    continue
                }
                notes.add(
                    "Format terpilih: ${f.clientName} itag ${f.itag} ${f.badge}" +
                        if (attempt == 1) " (sesi segar)" else ""
                )
                lastDiagnostics = notes.takeLast(80)
                // Gives back the whole ranked list along with the index of the format that was
                // accepted.
                return@withContext InnerTube.ResolvedStream(ranked, i)
            }
        }
    }
    lastDiagnostics = notes.takeLast(80)
    throw InnerTube.InnerTubeException(
        "Semua URL stream ditolak server — lihat Pengaturan > Diagnosis"
    )
}
