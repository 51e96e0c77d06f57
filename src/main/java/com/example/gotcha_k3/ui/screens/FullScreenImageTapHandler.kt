/*
 * Handles double taps on a full-screen image by animating its scale and pan offset from their
 * current values to a target pair. The target scale is either 1 or the result of fillScale. The
 * target offset is clampedOffset of a zero offset at that scale. Scale, x and y run as three
 * concurrent springs, each writing into the shared MutableState fields the caller reads.
 */
package com.example.gotcha_k3.ui.screens

import android.graphics.Bitmap
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FullScreenImageTapHandler(
    private val scope: CoroutineScope,
    private val scale: MutableState<Float>,
    private val image: Bitmap,
    private val screenW: Float,
    private val screenH: Float,
    private val offset: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onDoubleTap = {
                // Double tap toggles between the original scale and the fill scale
                val zoomedIn = scale.value > 1.1f
                val target = if (zoomedIn) 1f else fillScale(image, screenW, screenH)
                val targetOffset = clampedOffset(image, screenW, screenH, Offset.Zero, target)
                val startScale = scale.value
                val startOffset = offset.value
                scope.launch {
                    val animScale = Animatable(startScale)
                    val animX = Animatable(startOffset.x)
                    val animY = Animatable(startOffset.y)
                    launch {
                        animScale.animateTo(
                            target,
                            spring(stiffness = Spring.StiffnessMedium),
                        ) { scale.value = value }
                    }
                    launch {
                        animX.animateTo(
                            targetOffset.x,
                            spring(stiffness = Spring.StiffnessMedium),
                        ) { offset.value = Offset(value, offset.value.y) }
                    }
                    launch {
                        animY.animateTo(
                            targetOffset.y,
                            spring(stiffness = Spring.StiffnessMedium),
                        ) { offset.value = Offset(offset.value.x, value) }
                    }
                }
            },
        )
    }
}
