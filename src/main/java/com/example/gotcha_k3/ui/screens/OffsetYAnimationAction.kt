/*
 * Springs the y component of an offset toward its target, writing each frame into shared Offset
 * state.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal suspend fun animateOffsetYAction(
    animY: Animatable<Float, AnimationVector1D>,
    targetOffset: Offset,
    offset: MutableState<Offset>,
) {
    animY.animateTo(targetOffset.y, spring(stiffness = 350f)) {
        // copy keeps the current x, so a concurrent x animation writing the same state is not
        // overwritten.
        offset.value = offset.value.copy(y = value)
    }
}
