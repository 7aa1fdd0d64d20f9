/*
 * Downloads one track for offline use. It resolves a playable format and, on the IO dispatcher,
 * streams the HTTP body into a ".part" file beside the target, then renames that file to the
 * target and records the download. Any exception becomes a diagnostic and a user-facing error, and
 * the finally block clears the job either way.
 */
package id.zalvevo.player

import id.zalvevo.data.InnerTube
import id.zalvevo.data.LibraryStore
import id.zalvevo.data.Prefs
import id.zalvevo.data.Track
import id.zalvevo.data.resolvePlayable
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Unduh satu lagu ke file target offline lewat file sementara ".part".
 */
internal suspend fun PlayerController.runDownload(track: Track) {
    try {
        val resolved = InnerTube.resolvePlayable(track.id) { AudioFormatSelector.ranked(it, Prefs.preferAac) }
        // chosenIndex selects the resolved candidate from a list ranked with the AAC preference.
        val fmt = resolved.candidates[resolved.chosenIndex]
        val target = LibraryStore.downloadTarget(track.id)
        val tmp = File(target.parentFile, "${track.id}.part")
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(fmt.url).header("User-Agent", fmt.userAgent).build()
            InnerTube.httpClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
                FileOutputStream(tmp).use { out -> resp.body!!.byteStream().copyTo(out) }
            }
            // An empty body throws before the rename, so a zero-byte file never takes the target's
            // place.
            if (tmp.length() <= 0L) throw IllegalStateException("file kosong")
            tmp.renameTo(target)
        }
        LibraryStore.recordDownload(track)
        InnerTube.addDiagnostic("Download offline selesai: ${track.title} (${fmt.badge})")
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        InnerTube.addDiagnostic("Download offline gagal ${track.title}: ${e.message}")
        _state.value = _state.value.copy(
            error = "Download belum berhasil. Cek koneksi lalu coba lagi.",
        )
    } finally {
        // This runs on success and on failure, so the track id always leaves downloadJobs and
        // downloadingIds.
        downloadJobs.remove(track.id)
        _state.value = _state.value.copy(
            downloadingIds = _state.value.downloadingIds - track.id,
        )
    }
}
