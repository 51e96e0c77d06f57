/*
 * Exposes the color set supplied through LocalAppColors as composable properties, so UI code reads
 * theme colors without passing AppColors around. Each getter reads LocalAppColors.current when it
 * is called. It returns whatever AppColors the nearest provider above the caller supplied.
 */
package com.example.gotcha_k3.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 通过 CompositionLocal 获取当前主题色。 */
object AppTheme {
    /**
     * Returns the whole set at once, for callers that need several roles together.
     */
    val colors: AppColors
        @Composable
        get() = LocalAppColors.current

    val primary: Color
        @Composable
        get() = LocalAppColors.current.primary

    val accent: Color
        @Composable
        get() = LocalAppColors.current.accent

    val titleText: Color
        @Composable
        get() = LocalAppColors.current.titleText

    val bodyText: Color
        @Composable
        get() = LocalAppColors.current.bodyText

    val background: Color
        @Composable
        get() = LocalAppColors.current.background

    val cardBackground: Color
        @Composable
        get() = LocalAppColors.current.cardBackground

    val fill: Color
        @Composable
        get() = LocalAppColors.current.fill

    val fillSecondary: Color
        @Composable
        get() = LocalAppColors.current.fillSecondary

    /**
     * Named cardShadowColor here but backed by the cardShadow field of AppColors.
     */
    val cardShadowColor: Color
        @Composable
        get() = LocalAppColors.current.cardShadow
}
