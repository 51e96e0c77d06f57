/*
 * Springs animY to the target's y and writes each frame into the offset state as a new Offset. The
 * x component is taken from the state on every frame, so a concurrent X animation's writes are not
 * overwritten.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Y 축 오프셋을 [targetOffset.y]로 애니메이션. X는 현재 값을 유지. */
internal suspend fun animateOffsetYTo(
    animY: Animatable<Float, AnimationVector1D>,
    targetOffset: Offset,
    offset: MutableState<Offset>,
) {
    animY.animateTo(targetOffset.y, animationSpec = spring(stiffness = 300f)) {
        offset.value = Offset(offset.value.x, value)
    }
}
