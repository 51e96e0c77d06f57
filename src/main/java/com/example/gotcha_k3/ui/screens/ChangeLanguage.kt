/*
 * Saves the chosen language first, then applies it as the app locale.
 */
package com.example.gotcha_k3.ui.screens

import com.example.gotcha_k3.data.AppLanguage
import com.example.gotcha_k3.data.SettingsRepository

internal suspend fun changeLanguage(
    settings: SettingsRepository,
    target: AppLanguage,
) {
    settings.setLanguage(target)
    // If saving throws, this step is not reached.
    applyAppLocale(target)
}
