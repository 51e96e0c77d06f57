/*
 * Renders one card of a lazy grid, turning a grid index into its ItemWithSpace and a click handler
 * that passes the item and the shared pinch cooldown flag to onOpenItem.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.gotcha_k3.data.db.ItemWithSpace

class ItemsScreenGridItem(
    private val items: List<ItemWithSpace>,
    private val isCompact: Boolean,
    private val onOpenItem: (ItemWithSpace, MutableState<Boolean>) -> Unit,
    private val isPinchCooldown: MutableState<Boolean>
){
    @Composable
    operator fun invoke(scope: LazyGridItemScope,index: Int){
        val itemWithSpace = items[index]
        // Keyed on the callback and the item, so recomposition reuses the same lambda until either
        // changes.
        val clickAction = remember(onOpenItem,itemWithSpace) {
            { onOpenItem(itemWithSpace,isPinchCooldown) }
        }
        ItemCard(itemWithSpace,isCompact,clickAction)
    }
}
