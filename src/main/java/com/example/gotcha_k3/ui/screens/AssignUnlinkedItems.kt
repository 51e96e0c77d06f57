/*
 * Links the selected item ids to a pin through the repository, then gives long-press haptic
 * feedback and calls onDismiss. Both happen only if the assignment call returns without throwing.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.gotcha_k3.data.GotchaRepository

internal suspend fun assignUnlinkedItems(
    repo: GotchaRepository,
    pinId: String,
    haptics: HapticFeedback,
    onDismiss: () -> Unit,
    selectedIds: MutableState<Set<String>>,
) {
    repo.assignItemsToPin(selectedIds.value, pinId)
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    onDismiss()
}
