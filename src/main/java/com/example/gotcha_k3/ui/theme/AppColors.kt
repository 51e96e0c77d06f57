/*
 * Bundles the nine theme color roles into one immutable value, which AppTheme reads back through a
 * CompositionLocal.
 */
package com.example.gotcha_k3.ui.theme

import androidx.compose.ui.graphics.Color

data class AppColors(
    val primary: Color,
    val accent: Color,
    val titleText: Color,
    val bodyText: Color,
    val background: Color,
    val cardBackground: Color,
    val fill: Color,
    val fillSecondary: Color,
    val cardShadow: Color
)
