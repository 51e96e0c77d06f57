/*
 * Saves the item form held in Compose state through the repository, creating a new item when none
 * is being edited and updating the edited item otherwise, then clears the saving flag and
 * dismisses.
 */
package com.example.gotcha_k3.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.data.db.ItemEntity

internal suspend fun saveItemAction(
    repo: GotchaRepository,
    onDismiss: () -> Unit,
    editingItem: State<ItemEntity?>,
    itemName: MutableState<String>,
    tags: MutableState<List<String>>,
    notes: MutableState<String>,
    selectedPinId: MutableState<String>,
    imageChanged: MutableState<Boolean>,
    itemImage: MutableState<Bitmap?>,
    isSaving: MutableState<Boolean>,
) {
    // A null editingItem selects create; both branches trim the name, so "  Mug " is stored as
    // "Mug", while tags and notes pass unchanged.
    when (val editing = editingItem.value) {
        null -> {
            repo.createItem(
                name = itemName.value.trim(),
                tags = tags.value,
                notes = notes.value,
                pinId = selectedPinId.value,
                image = itemImage.value,
            )
        }
        else -> {
            // Only pass a new image when the user actually replaced it
            repo.updateItem(
                item = editing,
                name = itemName.value.trim(),
                tags = tags.value,
                notes = notes.value,
                pinId = selectedPinId.value,
                newImage = if (imageChanged.value) itemImage.value else null,
            )
        }
    }
    // These two steps run only after the repository call returns; if it throws, isSaving stays
    // true and onDismiss is not called.
    isSaving.value = false
    onDismiss()
}
