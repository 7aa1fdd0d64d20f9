/*
 * Turns a list index into an item key by passing the index and the line at that index to key; the
 * index must lie within items.
 */
package id.zalvevo.ui

import id.zalvevo.data.LyricLine

class LyricsItemKey(
  private val key: (Int, LyricLine) -> Any,
  private val items: List<LyricLine>
) : (Int) -> Any {
  override fun invoke(it: Int) = key(it, items[it])
}
