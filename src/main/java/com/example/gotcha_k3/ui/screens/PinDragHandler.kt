/*
 * Turns a drag on a pin into a stored move. While the finger moves, each delta is added to
 * pinDragOffset. On release, the start point from pinPoint plus that offset gives the drop point.
 * The drop point is then normalized against the current transformed rect and saved from a
 * coroutine.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope

import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.data.db.PinEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun PointerInputScope.pinDragHandler(
    pinDragOffset: MutableState<Offset>,
    latestTransformedRect: State<Rect>,
    latestPin: State<PinEntity>,
    scope: CoroutineScope,
    repo: GotchaRepository
) {
    // Both states are read when the drag ends, so the rect and pin are current values. Example:
    // with left 100, right 300 and end.x 250, fx is 0.75, and drops outside the rect clamp to 0 or
    // 1.
    detectDragGestures(
                onDragStart = { pinDragOffset.value = Offset.Zero },
                onDragEnd = {
                    val r = latestTransformedRect.value
                    val pin = latestPin.value
                    val start = pinPoint(pin.coordinateX, pin.coordinateY, r)
                    val end = start + pinDragOffset.value
                    // Normalize the drop position to the 0..1 range of the transformed rect.
                    val fx = ((end.x - r.left) / (r.right - r.left)).coerceIn(0f, 1f)
                    val fy = ((end.y - r.top) / (r.bottom - r.top)).coerceIn(0f, 1f)
                    pinDragOffset.value = Offset.Zero
                    scope.launch {
                        // The gesture callback cannot suspend, so the write is launched in scope,
                        // and the offset has already been reset to zero.
                        movePinAction(repo, pin, fx, fy)
                    }
                },
                onDragCancel = { pinDragOffset.value = Offset.Zero },
                onDrag = { change, drag ->
                    change.consume()
                    pinDragOffset.value = pinDragOffset.value + drag
                }
            )
}
