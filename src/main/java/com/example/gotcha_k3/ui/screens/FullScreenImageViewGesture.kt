/*
 * Handles one pointer gesture on a full-screen image by waiting for the first down and then
 * looping over pointer events. Once movement passes touch slop, pinch zoom and pan are written
 * into the shared scale and offset states. When every pointer lifts, the image is either dismissed
 * through onDismiss or restored: a coroutine in coroutineScope animates it from its release values
 * to a scale coerced into 1..5 and an offset from clampedOffset. A tap that never passes slop
 * ends with no change.
 */
package com.example.gotcha_k3.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 전체 화면 이미지의 핀치 줌/패닝 제스처 하나를 처리하고,
 * 손가락이 모두 떨어지면 닫기 또는 배율/위치 복원을 수행한다.
 */
suspend fun AwaitPointerEventScope.fullScreenImageGesture(
    screenW: Float,
    screenH: Float,
    thresholdPx: Float,
    onDismiss: () -> Unit,
    coroutineScope: CoroutineScope,
    scale: MutableState<Float>,
    offset: MutableState<Offset>,
    image: Bitmap
) {
    // requireUnconsumed = false lets the gesture start even when another handler already consumed
    // the down event.
    awaitFirstDown(requireUnconsumed = false)
    var pastTouchSlop = false
    var accumulatedPan = Offset.Zero

    while (true) {
        val event = awaitPointerEvent()
        // 모든 손가락이 떨어졌을 경우 탈출
        if (event.changes.all { !it.pressed }) {
            // A gesture that never passed slop skips both dismiss and restore, so a plain tap
            // leaves scale and offset unchanged.
            if (pastTouchSlop) {
                // 거의 확대되지 않은 상태에서 아래로 임계치를 넘게 내리면 닫기
                if (scale.value < 1.05f && offset.value.y > thresholdPx) {
                    onDismiss()
                } else {
                    // 배율과 오프셋을 허용 범위로 되돌리는 애니메이션 실행
                    val safeS = scale.value.coerceIn(1f, 5f)
                    val safeO = clampedOffset(
                        bitmap = image,
                        containerW = screenW,
                        containerH = screenH,
                        offset = offset.value,
                        zoom = safeS
                    )
                    // These are read before launching, so the coroutine animates from the values
                    // at release.
                    val startScale = scale.value
                    val startOffset = offset.value

                    coroutineScope.launch {
                        animateFullScreen(startScale, startOffset, safeS, scale, safeO, offset)
                    }
                }
            }
            // Ending here returns to the caller's awaitEachGesture, which waits for the next
            // gesture with fresh slop and pan state.
            break
        }

        val zoom = event.calculateZoom()
        val pan = event.calculatePan()
        val centroid = event.calculateCentroid(useCurrent = false)

        // 누적 이동량 또는 줌에 따른 변화량이 터치 슬롭을 넘으면 제스처를 시작
        if (!pastTouchSlop) {
            accumulatedPan += pan
            val centroidSize = event.calculateCentroidSize(useCurrent = false)
            val touchVolumeDelta = centroidSize * abs(1f - zoom)
            // Example: a centroid size of 100px with zoom 1.1 gives a delta of 10px, tested
            // against the same touchSlop as the pan distance.
            if (accumulatedPan.getDistance() > viewConfiguration.touchSlop || touchVolumeDelta > viewConfiguration.touchSlop) {
                pastTouchSlop = true
            }
        }

        if (pastTouchSlop && (zoom != 1f || pan != Offset.Zero)) {
            val oldScale = scale.value
            // During the gesture the scale may range over 0.6..8, which is wider than the 1..5
            // range restored on release.
            val newScale = (oldScale * zoom).coerceIn(0.6f, 8f)
            // This guards the division when the old scale is 0 or less.
            val scaleChange = if (oldScale > 0f) newScale / oldScale else 1f

            // 손가락 중심점을 기준으로 확대/축소되도록 오프셋 보정
            val center = Offset(screenW / 2f, screenH / 2f)
            // Example: on a 1000x2000 screen with zero offset, a centroid of (700,1000) and a
            // scale that doubles give (200,0)*(1-2) = (-200,0).
            val zoomCorrection = (centroid - center - offset.value) * (1f - scaleChange)

            scale.value = newScale
            offset.value += pan + zoomCorrection

            // 이벤트 소비 (다른 제스처를 차단)
            event.changes.forEach { if (it.positionChanged()) it.consume() }
        }
    }
}
