/*
 * Holds Compose content lambdas as fields of one object, so each lambda is built once and the same
 * instance goes to every caller instead of a new one on each recomposition. Each lambda draws a
 * single icon or text label, with text from string resources and color from AppTheme or a fixed
 * ARGB literal. Lambdas with a RowScope receiver fit slots that provide that scope, such as
 * Material button content.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.gotcha_k3.R
import com.example.gotcha_k3.ui.theme.AppTheme

// Static composable lambdas used by the space detail screen and its dialogs.
internal object SpaceDetailComposables {
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "back",
            tint = AppTheme.primary
        )
    }
    /**
     * The RowScope receiver means this lambda can only be passed where a row scope is supplied,
     * not to plain icon or title slots.
     */
    val doneText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.done),
            color = AppTheme.accent,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    val menuIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = "menu",
            tint = AppTheme.primary
        )
    }
    val editSpaceText: @Composable () -> Unit = {
        Text(stringResource(R.string.edit_space))
    }
    /**
     * A null content description leaves this icon out of accessibility output.
     */
    val editIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Edit, contentDescription = null)
    }
    /**
     * The same ARGB literal is repeated in four lambdas here, so changing the delete color means
     * editing each one.
     */
    val deleteSpaceText: @Composable () -> Unit = {
        Text(stringResource(R.string.delete_space), color = Color(0xFFFF3B30))
    }
    val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Delete, contentDescription = null, tint = Color(0xFFFF3B30))
    }
    val deleteThisSpaceText: @Composable () -> Unit = {
        Text(stringResource(R.string.delete_this_space))
    }
    val deleteSpaceWithPinsMessageText: @Composable () -> Unit = {
        Text(stringResource(R.string.delete_space_with_pins_message))
    }
    /**
     * Renders the same label as deletePinButtonText but is a separate field, so the space and pin
     * dialogs can change independently.
     */
    val deleteSpaceButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.delete), color = Color(0xFFFF3B30))
    }
    val cancelSpaceButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel), color = AppTheme.primary)
    }
    val deleteThisPinText: @Composable () -> Unit = {
        Text(stringResource(R.string.delete_this_pin))
    }
    val deletePinMessageText: @Composable () -> Unit = {
        Text(stringResource(R.string.delete_pin_message))
    }
    val deletePinButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.delete), color = Color(0xFFFF3B30))
    }
    /**
     * Matches cancelSpaceButtonText but is kept apart for the pin dialog.
     */
    val cancelPinButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel), color = AppTheme.primary)
    }
}
