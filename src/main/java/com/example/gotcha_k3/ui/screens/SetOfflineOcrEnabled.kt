/*
 * Suspends while the settings repository stores whether offline OCR is on.
 */
package com.example.gotcha_k3.ui.screens

import com.example.gotcha_k3.data.SettingsRepository

internal suspend fun setOfflineOcrEnabled(
    settings: SettingsRepository,
    enabled: Boolean,
) {
    settings.setOfflineOCREnabled(enabled)
}
