/*
 * Renames the pin to the draft name held in state, or keeps its current name when the draft is
 * null.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.runtime.MutableState
import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.data.db.PinEntity

internal suspend fun renamePinFromDraft(
    repo: GotchaRepository,
    entity: PinEntity,
    nameDraft: MutableState<String?>,
) {
    val newName = nameDraft.value ?: entity.name
    repo.renamePin(entity, newName)
}
