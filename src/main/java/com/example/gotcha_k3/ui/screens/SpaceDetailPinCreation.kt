/*
 * Waits 500 ms, normalizes the press position, stores a pin there, marks it as newly inserted, and
 * schedules clearing that mark.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.example.gotcha_k3.data.GotchaRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 延遲 500ms 後在按下位置創建 Pin，並標記為新插入的 Pin。
 */
private suspend fun createPinAfterDelay(
    startPos: Offset,
    latestTransformedRect: State<Rect>,
    haptics: HapticFeedback,
    repo: GotchaRepository,
    spaceId: String,
    scope: CoroutineScope,
    newlyInsertedPinId: MutableState<String?>
) {
    delay(LONG_PRESS_MS)
    // If normalizeLocation returns null, the function stops before any haptic feedback or pin
    // creation.
    val normalized = normalizeLocation(startPos, latestTransformedRect.value) ?: return
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    val inserted = repo.createPin(spaceId, normalized.x.toDouble(), normalized.y.toDouble())
    // This is set before the clear is launched, so the later id comparison can match this pin.
    newlyInsertedPinId.value = inserted.id
    // Launched in the given scope, so this function returns without waiting the extra 900 ms.
    scope.launch {
        clearNewlyInsertedPinAfterDelay(inserted, newlyInsertedPinId)
    }
}
