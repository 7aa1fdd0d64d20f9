/*
 * Reports a null content type for every index, though it still reads items at that index first.
 */
package id.zalvevo.ui

import id.zalvevo.data.LyricLine

class LyricsItemType(
  private val items: List<LyricLine>
) : (Int) -> Nothing? {
  override fun invoke(it: Int): Nothing? {
    items[it]
    return null
  }
}
