/*
 * Springs animScale to targetScale with stiffness 300 and copies each frame's value into the scale
 * state, so readers of that state follow the animation; the call suspends until it finishes.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState

/** 스케일을 [targetScale]로 애니메이션. */
internal suspend fun animateScaleTo(
    animScale: Animatable<Float, AnimationVector1D>,
    targetScale: Float,
    scale: MutableState<Float>,
) {
    animScale.animateTo(targetScale, animationSpec = spring(stiffness = 300f)) {
        scale.value = value
    }
}
