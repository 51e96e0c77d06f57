/*
 * Looks up one item by index, wraps its open action, and draws it as a small card.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.gotcha_k3.data.db.SpaceWithCount

/** Grid cell showing the space at [index] as a small card that opens it on click. */
@Composable
fun AllSpacesItemsContent(
    scope: LazyGridItemScope,
    index: Int,
    items: List<Any?>,
    onOpenSpace: (String) -> Unit) {
	// An item that is not a SpaceWithCount fails this cast with ClassCastException.
	val item = items[index] as SpaceWithCount
	// Rebuilt only when the callback or item changes, which gives the card a stable click handler.
	val openSpace = remember(onOpenSpace, item) { AllSpacesOpenAction(onOpenSpace, item) }

	SmallSpaceCard(item, openSpace)
}
