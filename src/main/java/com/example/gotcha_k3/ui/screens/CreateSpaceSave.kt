/*
 * Saves a new space from form state by creating it with the trimmed name, tags and optional cover.
 * It then clears the saving flag and dismisses.
 */
package com.example.gotcha_k3.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.example.gotcha_k3.data.GotchaRepository

internal suspend fun saveNewSpace(
    repository: GotchaRepository,
    onDismiss: () -> Unit,
    spaceName: MutableState<String>,
    tags: MutableState<List<String>>,
    coverImage: MutableState<Bitmap?>,
    isSaving: MutableState<Boolean>,
) {
    repository.createSpace(
        spaceName.value.trim(),
        tags.value,
        coverImage.value,
    )
    isSaving.value = false
    onDismiss()
}
