/*
 * Renders each grid cell as a PinItemCard. Every item must be an ItemEntity or the cast throws,
 * and opening a card passes the item's id with null.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.example.gotcha_k3.data.db.ItemEntity

private class PinGridItemContent(
    private val items: List<Any?>,
    private val onOpenItem: (String, String?) -> Unit,
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        val item = items[index] as ItemEntity
        PinItemCard(item = item, onOpen = { onOpenItem(item.id, null) })
    }
}
