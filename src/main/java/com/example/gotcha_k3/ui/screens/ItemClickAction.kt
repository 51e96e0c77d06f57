/*
 * Builds a tap handler that opens an item by its id, with null as the second argument. It does
 * nothing while the pinch cooldown flag set by ItemsPinchHandler is up.
 */
package com.example.gotcha_k3.ui.screens

import com.example.gotcha_k3.data.db.ItemWithSpace

internal class ItemClickAction(
    private val onOpenItem: (String, String?) -> Unit,
    private val item: ItemWithSpace,
    private val isPinchCooldownState: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // Ignore taps that end a pinch gesture
        if (!isPinchCooldownState.value) onOpenItem(item.item.id, null)
    }
}
