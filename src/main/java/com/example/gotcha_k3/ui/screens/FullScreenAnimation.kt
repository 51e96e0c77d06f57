/*
 * Starts three concurrent springs in the caller's scope, one for scale and one for each offset
 * axis, all with the same stiffness.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Launches spring animations that interpolate scale and offset toward the full-screen target. */
internal fun CoroutineScope.animateFullScreen(
    startScale: Float,
    startOffset: Offset,
    targetScale: Float,
    scale: MutableState<Float>,
    targetOffset: Offset,
    offset: MutableState<Offset>,
) {
    // Fresh Animatables start from startScale and startOffset, not from the states' current
    // values.
    val animScale = Animatable(startScale)
    val animX = Animatable(startOffset.x)
    val animY = Animatable(startOffset.y)
    // launch returns at once, so this function does not wait for the springs; cancelling the scope
    // stops all three.
    launch { animateScaleAction(animScale, targetScale, scale) }
    launch { animateOffsetXAction(animX, targetOffset, offset) }
    launch { animateOffsetYAction(animY, targetOffset, offset) }
}
