/*
 * Waits 800 ms, then resolves and plays from resumeMs only if the generation is unchanged.
 */
package id.zalvevo.player

import kotlinx.coroutines.delay

/** Coba ulang resolve+stream saat jaringan tersedia (gen-guard agar aman). */
internal suspend fun PlayerController.retryOnNetwork(gen: Int, resumeMs: Long) {
    delay(800)
    if (gen != generation) return
    resolveAndPlay(gen, resumeMs)
}
