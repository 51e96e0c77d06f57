/*
 * Clears the pin selection when the canvas is tapped while a pin is being edited. The tap also
 * zeroes the pin drag offset, so the next edit starts undisplaced. Taps with no pin selected
 * change nothing.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Tap handler for [SpaceDetailScreen].
 *
 * When a pin is selected (editingPinIdState != null), a tap on the canvas deselects it
 * and resets the pin drag offset. Otherwise the tap does nothing.
 */
class SpaceDetailTapHandler(
    private val editingPinIdState: MutableState<String?>,
    private val pinDragOffsetState: MutableState<Offset>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = { _ ->
                if (editingPinIdState.value != null) {
                    // Clearing this id also lets the gesture handler resume its pan, zoom and
                    // long-press handling.
                    editingPinIdState.value = null
                    pinDragOffsetState.value = Offset.Zero
                }
            },
        )
    }
}
