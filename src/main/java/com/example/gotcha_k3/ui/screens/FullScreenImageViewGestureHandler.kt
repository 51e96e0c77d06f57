/*
 * Wraps fullScreenImageGesture in a PointerInputEventHandler that reruns it once per gesture
 * through awaitEachGesture. Each gesture starts with fresh slop and pan tracking, while the scale
 * and offset states passed in carry over from one gesture to the next.
 */
package com.example.gotcha_k3.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import kotlinx.coroutines.CoroutineScope

/** PointerInputEventHandler over [fullScreenImageGesture]. */
internal fun fullScreenImageGestureHandler(
    screenW: Float,
    screenH: Float,
    thresholdPx: Float,
    onDismiss: () -> Unit,
    coroutineScope: CoroutineScope,
    scale: MutableState<Float>,
    offset: MutableState<Offset>,
    image: Bitmap,
): PointerInputEventHandler = PointerInputEventHandler {
    awaitEachGesture {
        fullScreenImageGesture(screenW, screenH, thresholdPx, onDismiss, coroutineScope, scale, offset, image)
    }
}
