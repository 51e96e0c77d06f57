/*
 * The create-item form's location row: the chosen space and pin with the pin's place on the photo
 * and how many items are already stored there, or "Choose location" when no pin is set. A tap opens
 * the location picker. PinAddressFormatter writes a pin's normalised photo position as percentages.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.gotcha_k3.R
import com.example.gotcha_k3.data.db.ItemEntity
import com.example.gotcha_k3.ui.theme.AppTheme
import kotlin.math.roundToInt

object PinAddressFormatter {
    /** For example x 0.42 and y 0.175 give "42% · 18%". */
    fun formatPinAddress(x: Double, y: Double): String = "${(x * 100).roundToInt()}% · ${(y * 100).roundToInt()}%"
}

@Composable
fun LocationSection(
    selectedPinId: String?,
    locationDescription: String?,
    pinTitle: String?,
    spaceTitle: String?,
    detectedItems: List<ItemEntity>,
    onTap: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(AppTheme.cardBackground)
            .clickable(onClick = onTap).padding(12.dp),
    ) {
        Text(stringResource(R.string.choose_location), color = AppTheme.bodyText, fontSize = 13.sp)
        if (selectedPinId == null) {
            Text(stringResource(R.string.unassigned), color = AppTheme.titleText)
        } else {
            Text(listOfNotNull(spaceTitle, pinTitle?.takeIf { it.isNotBlank() }).joinToString(" · "), color = AppTheme.titleText)
            locationDescription?.let { Text(it, color = AppTheme.bodyText, fontSize = 13.sp) }
            Text(stringResource(R.string.contains_arg_items, detectedItems.size), color = AppTheme.bodyText, fontSize = 13.sp)
        }
    }
}
