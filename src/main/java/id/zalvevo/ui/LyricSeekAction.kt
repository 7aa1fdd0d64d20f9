/*
 * Wraps a seek callback and one lyric line as a no-argument action that seeks playback to that
 * line's timeMs.
 */
package id.zalvevo.ui

import id.zalvevo.data.LyricLine

internal class LyricSeekAction(
  private val onSeek: (Long) -> Unit,
  private val line: LyricLine
) : () -> Unit {
  private fun seek() {
    onSeek(line.timeMs)
  }

  override fun invoke() = seek()
}
