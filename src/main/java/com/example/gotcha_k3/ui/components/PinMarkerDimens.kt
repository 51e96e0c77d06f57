/*
 * Sizes of SpacePinMarker, shared by the marker itself and by the screens that place it: the card
 * sits at the top of a fixed frame, the diamond tip hangs diamondOverlap under the card, and the
 * tip's point lies tipAnchorOffset below the frame's vertical centre, so a screen puts the frame
 * top at tipY - tipAnchorOffset - frameHeight / 2.
 */
package com.example.gotcha_k3.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object PinMarkerDimens {
    val cardSize: Dp = 56.dp
    val editingCardSize: Dp = 64.dp
    val diamondSize: Dp = 16.dp
    val diamondOverlap: Dp = 8.dp
    val frameWidth: Dp = 80.dp
    val frameHeight: Dp = 80.dp
    /** Tip point (cardSize - diamondOverlap + diamondSize = 64dp from the top) minus half the frame height. */
    val tipAnchorOffset: Dp = cardSize - diamondOverlap + diamondSize - frameHeight / 2
}
