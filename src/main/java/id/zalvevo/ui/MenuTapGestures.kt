/*
 * Turns taps into menu actions: a double tap gives long-press haptic feedback and calls onToggle,
 * and a long press gives the same feedback and sets menuDialog to true.
 */
package id.zalvevo.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectMenuTaps(
  haptic: HapticFeedback,
  onToggle: () -> Unit,
  menuDialog: MutableState<Boolean>,
) {
  detectTapGestures(
    onDoubleTap = {
      haptic.performHapticFeedback(HapticFeedbackType.LongPress)
      onToggle()
    },
    onLongPress = {
      haptic.performHapticFeedback(HapticFeedbackType.LongPress)
      menuDialog.value = true
    },
  )
}
