/*
 * Springs animX to the target's x and writes each frame into the offset state as a new Offset. The
 * y component is taken from the state on every frame, so a concurrent Y animation's writes are not
 * overwritten.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** X 축 오프셋을 [targetOffset.x]로 애니메이션. Y는 현재 값을 유지. */
internal suspend fun animateOffsetXTo(
    animX: Animatable<Float, AnimationVector1D>,
    targetOffset: Offset,
    offset: MutableState<Offset>,
) {
    animX.animateTo(targetOffset.x, animationSpec = spring(stiffness = 300f)) {
        offset.value = Offset(value, offset.value.y)
    }
}
