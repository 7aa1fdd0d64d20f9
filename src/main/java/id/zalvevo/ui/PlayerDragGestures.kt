/*
 * Maps a drag on the player to next, previous, close or lyrics. Offsets add up in dragX and dragY
 * during the move; on release the larger axis decides, and a move past its threshold fires one
 * callback with haptic feedback, after which both offsets reset.
 */
package id.zalvevo.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.math.abs

internal suspend fun PointerInputScope.detectPlayerDrag(
  dragX: MutableFloatState,
  dragY: MutableFloatState,
  density: Density,
  haptic: HapticFeedback,
  onNext: () -> Unit,
  onPrev: () -> Unit,
  onClose: () -> Unit,
  onLyrics: () -> Unit,
) {
  // Thresholds are in pixels, so at density 2 they are 160 px sideways and 200 px vertically.
  val hThresh = with(density) { 80.dp.toPx() }
  val vThresh = with(density) { 100.dp.toPx() }

  fun resolveDragEnd() {
    val ax = abs(dragX.floatValue)
    val ay = abs(dragY.floatValue)
    // Ties go to the horizontal axis; e.g. x -120 and y 30 at density 1 pass the -80 px limit and
    // call onNext.
    when {
      ax >= ay && dragX.floatValue < -hThresh -> {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onNext()
      }
      ax >= ay && dragX.floatValue > hThresh -> {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onPrev()
      }
      ay > ax && dragY.floatValue > vThresh -> {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onClose()
      }
      ay > ax && dragY.floatValue < -vThresh -> {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onLyrics()
      }
    }
    dragX.floatValue = 0f
    dragY.floatValue = 0f
  }

  // Each move is consumed so other pointer handlers ignore it; a cancel only resets the offsets.
  detectDragGestures(
    onDragEnd = { resolveDragEnd() },
    onDragCancel = {
      dragX.floatValue = 0f
      dragY.floatValue = 0f
    },
    onDrag = { change, delta ->
      change.consume()
      dragX.floatValue += delta.x
      dragY.floatValue += delta.y
    },
  )
}
