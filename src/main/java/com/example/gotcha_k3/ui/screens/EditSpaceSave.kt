/*
 * Saves edits to an existing space from form state, then clears the saving flag and dismisses.
 */
package com.example.gotcha_k3.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.data.db.SpaceEntity

internal suspend fun saveEditedSpace(
    repository: GotchaRepository,
    entity: SpaceEntity,
    onDismiss: () -> Unit,
    spaceName: MutableState<String?>,
    tags: MutableState<List<String>?>,
    imageChanged: MutableState<Boolean>,
    coverImage: MutableState<Bitmap?>,
    isSaving: MutableState<Boolean>,
) {
    repository.updateSpace(
        entity,
        spaceName.value!!.trim(),
        tags.value ?: emptyList(),
        if (imageChanged.value) coverImage.value else null,
    )
    isSaving.value = false
    onDismiss()
}
