/*
 * Turns raw pointer input on the space canvas into three outcomes: a timed long press on empty
 * space adds a pin, two or more pointers zoom and pan, and a single finger pans once it travels
 * past a threshold. Each gesture runs in its own loop inside awaitEachGesture. The loop reads and
 * writes the shared scale and offset states that the screen also renders from. A pending
 * long-press job is cancelled as soon as any pan or zoom begins or every pointer lifts.
 */
package com.example.gotcha_k3.ui.screens

import android.view.ViewConfiguration
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.Density

import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.data.db.PinWithMeta

import kotlin.math.abs
import kotlin.math.hypot

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Handles the canvas pointer gestures for [SpaceDetailScreen].
 *
 * Each gesture starts with the first pointer down (ignored while a pin is being edited):
 * 1. Down on empty canvas → a long-press job is started that places a new pin.
 * 2. Pinch / 2-finger pan → transform (zoom clamped to 1..4), cancels the long-press job.
 * 3. Single-finger drag beyond 24dp → pan, cancels the long-press job.
 * 4. Lifting all fingers → the gesture ends and any pending long-press job is cancelled.
 */
class SpaceDetailGestureHandler(
    private val latestTransformedRect: State<Rect>,
    private val scope: CoroutineScope,
    private val latestBaseRect: State<Rect>,
    private val latestCanvasW: State<Float>,
    private val latestCanvasH: State<Float>,
    private val density: Density,
    private val editingPinIdState: MutableState<String?>,
    private val pinsState: State<List<PinWithMeta>>,
    private val tipOffsetPx: Float,
    private val frameWpx: Float,
    private val frameHpx: Float,
    private val haptics: HapticFeedback,
    private val repo: GotchaRepository,
    private val spaceId: String,
    private val newlyInsertedPinIdState: MutableState<String?>,
    private val baseScaleState: MutableState<Float>,
    private val committedOffsetState: MutableState<Offset>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)

            // Ignore gestures while a pin edit is open
            if (editingPinIdState.value != null) return@awaitEachGesture

            val downPos = down.position
            val rect = latestTransformedRect.value

            // --- PIN HIT TEST ---
            // The pin frame is centred above the pin point by the tip offset
            val hitPin = pinsState.value.any { meta ->
                val point = pinPoint(meta.pin.coordinateX, meta.pin.coordinateY, rect)
                // A down counts as a pin hit only inside a frame-sized box centred tipOffsetPx
                // above the pin point. A hit starts no long-press job, but pan and zoom still run.
                val tipY = point.y - tipOffsetPx
                abs(downPos.x - point.x) <= frameWpx / 2f && abs(downPos.y - tipY) <= frameHpx / 2f
            }

            var longPressJob: Job? = if (!hitPin) {
                scope.launch {
                    // Any move past the threshold, any second pointer, or lifting every pointer
                    // cancels this job during the delay. Only a still hold on empty canvas reaches
                    // the insert.
                    delay(ViewConfiguration.getLongPressTimeout().toLong())
                    val target = latestTransformedRect.value
                    // The rect is read again after the delay, so the pin is stored in its current
                    // frame. For example, downPos.x 150, left 50 and width 400 give x = 0.25. A
                    // press outside the visible image adds no pin.
                    val (x, y) = normalizeLocation(downPos, target) ?: return@launch
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    // This launches directly on scope, not as a child of the long-press job, so
                    // cancelling that job after this point does not stop the insert.
                    scope.launch {
                        newlyInsertedPinIdState.value = repo.createPin(spaceId, x.toDouble(), y.toDouble()).id
                    }
                }
            } else {
                null
            }
            var panning = false

            while (true) {
                val event = awaitPointerEvent()
                val anyPressed = event.changes.any { it.pressed }

                if (event.changes.size > 1) {
                    // Pinch / 2-finger pan
                    longPressJob?.cancel()
                    val centroid = event.changes.map { it.position }
                        .reduce { acc, offset -> acc + offset } / event.changes.size.toFloat()
                    val previousCentroid = event.changes.map { it.previousPosition }
                        .reduce { acc, offset -> acc + offset } / event.changes.size.toFloat()
                    val pan = centroid - previousCentroid
                    val zoom = if (event.changes.size >= 2) {
                        // Zoom is the ratio of the spacing between the first two pointers now and
                        // at the previous event. For example, 200px now against 100px before gives
                        // zoom 2.
                        val distance = (event.changes[0].position - event.changes[1].position).getDistance()
                        val previousDistance =
                            (event.changes[0].previousPosition - event.changes[1].previousPosition).getDistance()
                        if (previousDistance > 0f) distance / previousDistance else 1f
                    } else {
                        1f
                    }

                    if (zoom != 1f || pan != Offset.Zero) {
                        val baseRect = latestBaseRect.value
                        val canvasW = latestCanvasW.value
                        val canvasH = latestCanvasH.value
                        val oldScale = baseScaleState.value
                        // With zoom 2 and oldScale 3, the product 6 clamps to 4, so scaleChange is
                        // 4/3.
                        val newScale = (zoom * oldScale).coerceIn(1f, MAX_SCALE)
                        val scaleChange = if (oldScale > 0f) newScale / oldScale else 1f
                        // Keep the pinch centroid fixed while zooming
                        val focusShift =
                            (centroid - baseRect.center - committedOffsetState.value) * (1f - scaleChange)
                        committedOffsetState.value = clampOffset(
                            committedOffsetState.value + pan + focusShift,
                            newScale,
                            baseRect,
                            canvasW,
                            canvasH
                        )
                        baseScaleState.value = newScale
                    }

                    // Only pointers that moved are consumed, so a stationary second finger stays
                    // unconsumed.
                    event.changes.forEach { if (it.positionChanged()) it.consume() }
                    panning = true
                    // Nulling the job after cancelling it makes the final cancel on lift a no-op.
                    longPressJob = null
                } else if (event.changes.size == 1) {
                    val change = event.changes.first()
                    if (change.positionChanged()) {
                        val moved = hypot(change.position.x - downPos.x, change.position.y - downPos.y)
                        // The threshold is 24dp converted to pixels. At density 2.75 that is 66px,
                        // measured straight-line from the original down position.
                        if (!panning && moved > this@SpaceDetailGestureHandler.density.density * 24f) {
                            longPressJob?.cancel()
                            panning = true
                            longPressJob = null
                        }
                        if (panning) {
                            // Panning uses the per-event delta, not the distance from the down
                            // point. The travel that crossed the threshold is therefore not
                            // applied as one jump.
                            val delta = change.position - change.previousPosition
                            if (delta != Offset.Zero) {
                                val baseRect = latestBaseRect.value
                                val canvasW = latestCanvasW.value
                                val canvasH = latestCanvasH.value
                                committedOffsetState.value = clampOffset(
                                    committedOffsetState.value + delta,
                                    baseScaleState.value,
                                    baseRect,
                                    canvasW,
                                    canvasH
                                )
                            }
                            change.consume()
                        }
                    }
                }

                // This check uses the pressed state read before consumption. The gesture ends only
                // when every pointer in the event is up.
                if (!anyPressed) {
                    longPressJob?.cancel()
                    break
                }
            }
        }
    }
}
