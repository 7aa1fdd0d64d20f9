/*
 * Clears the shared visitorData under its mutex, runs a search whose failure is ignored to obtain
 * a new one, and logs whether one is now set.
 */
package id.zalvevo.data

import kotlinx.coroutines.sync.withLock

/**
 * Bersihkan visitorData yang di-cache, lalu lakukan pencarian agar visitorData baru diperoleh.
 */
internal suspend fun refreshSession() {
    InnerTube.visitorMutex.withLock { InnerTube.visitorData = null }
    runCatching { InnerTube.search("musik indonesia") }
    InnerTube.addDiagnostic("Sesi segar: visitorData baru=${InnerTube.visitorData != null}")
}
