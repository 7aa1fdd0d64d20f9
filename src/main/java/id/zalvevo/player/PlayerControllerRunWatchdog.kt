/*
 * Refreshes the InnerTube session, ignoring any failure, then resolves and plays again from
 * resumeMs if the generation is still current.
 */
package id.zalvevo.player

import id.zalvevo.data.InnerTube

/**
 * Watchdog: refresh sesi InnerTube, lalu ulangi resolve+stream
 * dari resumeMs. Gen-guard agar tidak menyetel lagu lama.
 */
internal suspend fun PlayerController.runWatchdog(gen: Int, resumeMs: Long) {
    runCatching { InnerTube.refreshSession() }
    if (gen != generation) return
    resolveAndPlay(gen, resumeMs)
}
