/*
 * Waits the given minutes (30 gives 1,800,000 ms), then pauses and clears the ETA.
 */
package id.zalvevo.player

import kotlinx.coroutines.delay

/**
 * Hitung mundur sleep timer lalu jeda.
 */
internal suspend fun PlayerController.runSleepTimer(minutes: Int) {
    delay(minutes * 60_000L)
    controller?.pause()
    _state.value = _state.value.copy(sleepEndsAtMs = 0)
}
