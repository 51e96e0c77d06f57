/*
 * Deletes an item through the repository, then dismisses only after the deletion returns.
 */
package com.example.gotcha_k3.ui.screens

import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.data.db.ItemEntity

internal suspend fun deleteItemAction(
    repo: GotchaRepository,
    item: ItemEntity,
    onDismiss: () -> Unit,
) {
    repo.deleteItem(item)
    onDismiss()
}
