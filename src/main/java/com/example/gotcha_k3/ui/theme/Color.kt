/*
 * Defines light and dark variants for most AppColors roles as 32-bit ARGB literals. Every literal
 * has alpha 0xFF, so all of these colors are fully opaque.
 */
package com.example.gotcha_k3.ui.theme

import androidx.compose.ui.graphics.Color

val PrimaryLight = Color(0xFF4A6B5D)
val PrimaryDark = Color(0xFF84AA9B)
val AccentLight = Color(0xFFFF9F0A)
val AccentDark = Color(0xFFFFB44C)
val TitleTextLight = Color(0xFF1C1C1E)
val TitleTextDark = Color(0xFFF4F4F6)
val BodyTextLight = Color(0xFF8E8E93)
val BodyTextDark = Color(0xFFAEAEB2)
val BackgroundLight = Color(0xFFF7F7F9)
val BackgroundDark = Color(0xFF121214)
val CardBackgroundLight = Color(0xFFFFFFFF)
val CardBackgroundDark = Color(0xFF1E1E21)
val FillLight = Color(0xFFF2F2F7)
val FillDark = Color(0xFF2C2C2E)
val FillSecondaryLight = Color(0xFFE5E5EA)
val FillSecondaryDark = Color(0xFF3A3A3C)
/**
 * Stands alone without a Light/Dark pair, unlike every other color here.
 */
val ImagePlaceholderGray = Color(0xFF4C4C4E)
