/*
 * Turns pinch and drag gestures into a zoom scale and pan offset for an image drawn in a canvas.
 * Each event reads the base rectangle and canvas size through State holders, so it always uses the
 * latest layout values. It then writes the new offset and scale back into mutable state shared
 * with the drawing code.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.max

private class PinSelectionGestureHandler(
    private val latestBaseRect: State<Rect>,
    private val latestCanvasW: State<Float>,
    private val latestCanvasH: State<Float>,
    private val scaleState: MutableState<Float>,
    private val offsetState: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures(panZoomLock = false) { centroid, pan, zoom, _ ->
            val br = latestBaseRect.value
            val cw = latestCanvasW.value
            val ch = latestCanvasH.value
            val curScale = scaleState.value
            // The scale is clamped to 1..4. For example, a current scale of 3.5 with zoom 1.5
            // gives 4, so scaleFactor is about 1.14.
            val newScale = (curScale * zoom).coerceIn(1f, MAX_SCALE)
            val scaleFactor = if (curScale > 0f) newScale / curScale else 1f
            val curOffset = offsetState.value
            // Zoom around the gesture centroid, then keep the image covering the canvas.
            val imgCenter = br.center + curOffset
            val centroidOff = centroid - imgCenter
            // Shifts the offset by the centroid's distance from the image center times (1 -
            // scaleFactor), so zooming pulls toward the centroid.
            val adjPan = centroidOff * (1f - scaleFactor)
            val imgW = (br.right - br.left) * newScale
            val imgH = (br.bottom - br.top) * newScale
            // Allows half the overflow each way: imgW 1200 and cw 1000 give ±100. An image no
            // wider than the canvas gets 0, which locks panning.
            val maxPanX = max((imgW - cw) / 2f, 0f)
            val maxPanY = max((imgH - ch) / 2f, 0f)
            val newX = (curOffset.x + pan.x + adjPan.x).coerceIn(-maxPanX, maxPanX)
            val newY = (curOffset.y + pan.y + adjPan.y).coerceIn(-maxPanY, maxPanY)
            offsetState.value = Offset(newX, newY)
            scaleState.value = newScale
        }
    }
}
