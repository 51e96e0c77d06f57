/*
 * Saves the grid's draft name for the pin through the repository, keeping the existing name when
 * no draft is set.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.runtime.MutableState
import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.data.db.PinEntity

private suspend fun renamePinFromGridDraft(
    repo: GotchaRepository,
    entity: PinEntity,
    nameDraft: MutableState<String?>,
) {
    val newName = nameDraft.value ?: entity.name
    repo.renamePin(entity, newName)
}
