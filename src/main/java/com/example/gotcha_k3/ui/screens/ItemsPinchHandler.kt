/*
 * Turns two-finger pinches into steps through the ZOOM_LEVELS column counts of an items grid. Each
 * gesture multiplies the per-event zoom into a running factor and shows it as a clamped live
 * scale. When the factor crosses a threshold, it writes a local column override. On release it
 * saves a changed count through the settings repository and raises a cooldown flag that
 * ItemClickAction reads. Both the flag and the override are cleared 400 ms later.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.example.gotcha_k3.data.SettingsRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ItemsPinchHandler(
    private val coroutineScope: CoroutineScope,
    private val localColumnCountState: androidx.compose.runtime.MutableState<Int?>,
    private val columnCountPrefState: androidx.compose.runtime.State<Int>,
    private val liveScaleState: androidx.compose.runtime.MutableState<Float>,
    private val settings: SettingsRepository,
    private val isPinchCooldownState: androidx.compose.runtime.MutableState<Boolean>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // requireUnconsumed = false lets a gesture start even when another handler has already
            // consumed the down event.
            awaitFirstDown(requireUnconsumed = false)
            var currentColumns = localColumnCountState.value ?: columnCountPrefState.value
            var didPinch = false
            var gestureZoom = 1f
            do {
                val event = awaitPointerEvent()
                // Events with a single pointer are left unconsumed, and only two or more pointers
                // count as a pinch.
                if (event.changes.size >= 2) {
                    val zoom = event.calculateZoom()
                    gestureZoom *= zoom
                    liveScaleState.value = gestureZoom.coerceIn(0.80f, 1.25f)
                    // A column count that is not in ZOOM_LEVELS falls back to index 1.
                    var currentIndex = ZOOM_LEVELS.indexOf(currentColumns).takeIf { index -> index >= 0 } ?: 1
                    when {
                        // Zooming in moves to the previous entry, clamped at index 0. For example,
                        // events of 1.2 and 1.2 give 1.44, which is above 1.35, so the grid moves
                        // one step.
                        gestureZoom > 1.35f -> { currentIndex = (currentIndex - 1).coerceAtLeast(0) }
                        gestureZoom < 0.65f -> { currentIndex = (currentIndex + 1).coerceAtMost(ZOOM_LEVELS.lastIndex) }
                    }
                    val nextColumns = ZOOM_LEVELS[currentIndex]
                    if (nextColumns != (localColumnCountState.value ?: columnCountPrefState.value)) {
                        localColumnCountState.value = nextColumns
                        liveScaleState.value = 1f
                        currentColumns = nextColumns
                        // Resetting the factor after a step means a further step needs a fresh
                        // 1.35 or 0.65 measured from here, not from the gesture start.
                        gestureZoom = 1f
                    }
                    // Consuming marks these changes as handled for other pointer input handlers.
                    event.changes.forEach { change -> change.consume() }
                    didPinch = true
                }
            } while (event.changes.any { change -> change.pressed })
            if (didPinch) {
                liveScaleState.value = 1f
                // Only a count that differs from the stored preference is saved. The launch keeps
                // the suspend write out of the gesture loop.
                localColumnCountState.value?.let { columns ->
                    if (columns != columnCountPrefState.value) {
                        coroutineScope.launch { settings.setItemsGridColumnCount(columns) }
                    }
                }
                // Activate post-pinch cooldown, then clear local override after a short delay
                isPinchCooldownState.value = true
                coroutineScope.launch {
                    delay(400)
                    isPinchCooldownState.value = false
                    localColumnCountState.value = null
                }
            }
        }
    }
}
