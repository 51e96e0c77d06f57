/*
 * Clears the shared open-pin id, deletes the space, then calls onBack.
 */
package com.example.gotcha_k3.ui.screens

import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.data.db.SpaceEntity

suspend fun deleteSpaceAction(repo: GotchaRepository, s: SpaceEntity, onBack: () -> Unit) {
    SpaceDetailSheetState.openPinId = null
    repo.deleteSpace(s)
    onBack()
}
