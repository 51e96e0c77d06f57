/*
 * Saves the chosen appearance through the settings repository and suspends until that call
 * returns.
 */
package com.example.gotcha_k3.ui.screens

import com.example.gotcha_k3.data.AppAppearance
import com.example.gotcha_k3.data.SettingsRepository

internal suspend fun applyAppearance(
    settings: SettingsRepository,
    target: AppAppearance,
) {
    settings.setAppearance(target)
}
