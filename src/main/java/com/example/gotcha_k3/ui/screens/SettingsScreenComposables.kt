/*
 * Holds reusable composable lambdas for the settings screen, declared once as top-level values: a
 * centered top app bar, small decorative icons, and text pieces for a mail-account fallback.
 * Colors come from AppTheme, so every piece follows the app theme.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.gotcha_k3.R
import com.example.gotcha_k3.ui.theme.AppTheme

/**
 * Singleton composable content for the settings screen.
 */
internal val gotchaTitle: @Composable () -> Unit = {
    Text("Gotcha", color = AppTheme.titleText)
}

/**
 * Reuses gotchaTitle as the title slot and overrides only the container color, so the other bar
 * colors keep their TopAppBarDefaults values.
 */
internal val settingsTopBar: @Composable () -> Unit = {
    CenterAlignedTopAppBar(
        title = gotchaTitle,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = AppTheme.background,
        ),
    )
}

/**
 * A null contentDescription makes accessibility services skip this icon as decorative.
 */
internal val chevronRightIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.ChevronRight,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = AppTheme.bodyText,
    )
}

/**
 * Draws exactly what chevronRightIcon draws, but the two are separate values, so editing one
 * leaves the other unchanged.
 */
internal val trailingChevronIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.ChevronRight,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = AppTheme.bodyText,
    )
}

/**
 * At 14dp it is slightly smaller than the 16dp chevrons, and the auto-mirrored icon flips in
 * right-to-left layouts.
 */
internal val openInNewIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.OpenInNew,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = AppTheme.bodyText,
    )
}

/**
 * stringResource resolves against the current configuration, so this text follows the device
 * locale.
 */
internal val noMailAccountText: @Composable () -> Unit = {
    Text(stringResource(R.string.no_mail_account_detected))
}

internal val sendEmailManuallyText: @Composable () -> Unit = {
    Text(stringResource(R.string.please_send_an_email_manually_to_skyloveflash_gm))
}

/**
 * The RowScope receiver lets this lambda fill slots typed RowScope.() -> Unit, such as Material3
 * button content.
 */
internal val copyEmailLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.copy_email_address), color = AppTheme.primary)
}

internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.cancel), color = AppTheme.primary)
}
