/*
 * Springs the x component of an offset toward its target, writing each frame into shared Offset
 * state.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal suspend fun animateOffsetXAction(
    animX: Animatable<Float, AnimationVector1D>,
    targetOffset: Offset,
    offset: MutableState<Offset>,
) {
    animX.animateTo(targetOffset.x, spring(stiffness = 350f)) {
        // copy keeps the current y, so a concurrent y animation writing the same state is not
        // overwritten.
        offset.value = offset.value.copy(x = value)
    }
}
