/*
 * After a failed automatic track, this waits 1500 ms and tries a session refresh, then advances
 * only if the controller generation still matches the captured gen.
 */
package id.zalvevo.player

import id.zalvevo.data.InnerTube
import kotlinx.coroutines.delay

/** Watchdog untuk gagal putar otomatis: refresh sesi lalu loncat ke lagu berikutnya,
 *  kecuali generasi player sudah berganti selama menunggu.
 */
internal suspend fun skipFailedAutoTrack(gen: Int, controller: PlayerController) {
    delay(1500)
    // Kegagalan refresh diabaikan; loncat tetap dijalankan.
    runCatching { InnerTube.refreshSession() }
    if (gen == controller.generation) controller.next(true)
}
