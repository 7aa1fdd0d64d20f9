/*
 * Scrolls the list so the active lyric sits two items below the top, e.g. 5 scrolls to 3, clamping
 * at 0 and skipping negative indexes.
 */
package id.zalvevo.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToActiveLyric(
  active: Int,
  listState: LazyListState,
) {
  if (active >= 0) listState.animateScrollToItem((active - 2).coerceAtLeast(0))
}
