/*
 * Springs a scale animation toward a target and mirrors each frame's value into Compose state.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState

internal suspend fun animateScaleAction(
    animScale: Animatable<Float, AnimationVector1D>,
    targetScale: Float,
    scale: MutableState<Float>,
) {
    // This suspends until the spring settles; the block runs once per frame with value as the
    // current scale.
    animScale.animateTo(targetScale, spring(stiffness = 350f)) {
        scale.value = value
    }
}
