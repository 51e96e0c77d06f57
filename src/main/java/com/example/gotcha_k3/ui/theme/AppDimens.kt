/*
 * Holds fixed size and corner constants shared across the UI, all given in density-independent
 * pixels through the dp extension.
 */
package com.example.gotcha_k3.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 全局尺寸与圆角。 */
object AppDimens {
    val cornerRadius: Dp = 16.dp
    val largeCornerRadius: Dp = 20.dp
    val spacing: Dp = 16.dp
    val smallSpacing: Dp = 8.dp
    val cardShadowRadius: Dp = 8.dp
    val cardShadowY: Dp = 2.dp
}
