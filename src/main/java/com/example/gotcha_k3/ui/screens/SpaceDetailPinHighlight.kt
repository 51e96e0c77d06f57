/*
 * Removes a pin's newly-inserted mark 900 ms after it is set.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.runtime.MutableState

import com.example.gotcha_k3.data.db.PinEntity

import kotlinx.coroutines.delay

/**
 * 延遲 900ms 後，若該 Pin 仍為新插入的 Pin，則清除高亮狀態。
 */
internal suspend fun clearNewlyInsertedPinAfterDelay(
    pin: PinEntity,
    newlyInsertedPinId: MutableState<String?>
) {
    delay(900L)
    // Skips clearing if a later insertion replaced the id in the meantime.
    if (newlyInsertedPinId.value == pin.id) {
        newlyInsertedPinId.value = null
    }
}
