/*
 * Plays a pin-drop entrance by springing three caller-owned animatables to rest, with offset going
 * to 0 and scale and alpha going to 1.
 */
package com.example.gotcha_k3.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.animateSpacePinDrop(
    dropOffset: Animatable<Float, AnimationVector1D>,
    dropScale: Animatable<Float, AnimationVector1D>,
    dropAlpha: Animatable<Float, AnimationVector1D>
) {
    // Each launch runs its spring concurrently and the function returns at once; a damping ratio
    // of 0.55, below 1, makes the values overshoot and bounce before settling.
    launch { dropOffset.animateTo(0f, spring(dampingRatio = 0.55f, stiffness = 240f)) }
    launch { dropScale.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 240f)) }
    launch { dropAlpha.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 240f)) }
}
