/*
 * Supplies the app's colors: GotchaTheme picks the light or dark AppColors set, provides it through
 * LocalAppColors (read by AppTheme) and maps it onto a Material 3 color scheme, so Material
 * components drawn without explicit colors follow the same theme.
 */
package com.example.gotcha_k3.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * cardShadow is built inline as black at 8% alpha here, and at 40% in the dark set.
 */
val LightAppColors = AppColors(
    primary = PrimaryLight,
    accent = AccentLight,
    titleText = TitleTextLight,
    bodyText = BodyTextLight,
    background = BackgroundLight,
    cardBackground = CardBackgroundLight,
    fill = FillLight,
    fillSecondary = FillSecondaryLight,
    cardShadow = Color.Black.copy(alpha = 0.08f)
)

/**
 * Has the same fields as LightAppColors, each filled from the matching Dark constant.
 */
val DarkAppColors = AppColors(
    primary = PrimaryDark,
    accent = AccentDark,
    titleText = TitleTextDark,
    bodyText = BodyTextDark,
    background = BackgroundDark,
    cardBackground = CardBackgroundDark,
    fill = FillDark,
    fillSecondary = FillSecondaryDark,
    cardShadow = Color.Black.copy(alpha = 0.4f)
)

/** Light colors until a GotchaTheme above the caller provides its set. */
val LocalAppColors = staticCompositionLocalOf { LightAppColors }

/**
 * darkTheme is decided by the caller; nothing here reads the system setting.
 */
@Composable
fun GotchaTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    val colors = if (darkTheme) DarkAppColors else LightAppColors
    // Both branches map the same roles: secondary and tertiary both take accent, and surface and
    // all three surfaceContainer levels take cardBackground. Material containers that use those
    // roles therefore get the card color.
    val scheme = if (darkTheme) {
        darkColorScheme(
            primary = colors.primary, secondary = colors.accent, tertiary = colors.accent,
            background = colors.background, onBackground = colors.titleText,
            surface = colors.cardBackground, onSurface = colors.titleText,
            surfaceVariant = colors.fill, onSurfaceVariant = colors.bodyText,
            surfaceContainer = colors.cardBackground, surfaceContainerHigh = colors.cardBackground,
            surfaceContainerLow = colors.cardBackground
        )
    } else {
        lightColorScheme(
            primary = colors.primary, secondary = colors.accent, tertiary = colors.accent,
            background = colors.background, onBackground = colors.titleText,
            surface = colors.cardBackground, onSurface = colors.titleText,
            surfaceVariant = colors.fill, onSurfaceVariant = colors.bodyText,
            surfaceContainer = colors.cardBackground, surfaceContainerHigh = colors.cardBackground,
            surfaceContainerLow = colors.cardBackground
        )
    }
    // LocalAppColors is a static composition local, so providing a different set recomposes the
    // whole content rather than only its readers. MaterialTheme sits inside the provider, so
    // AppTheme and the Material colors come from the same set.
    CompositionLocalProvider(LocalAppColors provides colors) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
