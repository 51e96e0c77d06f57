/*
 * Renders the search result at index as a SearchItemCard, with the current query text and a click
 * handler that opens the item by its id.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.gotcha_k3.data.db.ItemWithSpace

@Composable
internal fun SearchItemContent(
    scope: LazyGridItemScope,
    index: Int,
    items: List<ItemWithSpace>,
    onOpenItem: (String) -> Unit,
    searchText: MutableState<String>,
) {
    // index must be within items, or this throws.
    val itemWithSpace = items[index]
    SearchItemCard(
        item = itemWithSpace,
        query = searchText.value,
        onClick = remember(onOpenItem, itemWithSpace) {
            { onOpenItem(itemWithSpace.item.id) }
        },
    )
}
