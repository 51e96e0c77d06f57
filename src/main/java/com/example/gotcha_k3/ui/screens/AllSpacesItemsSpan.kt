/*
 * Adapts a per-item span function, which runs with the grid's span scope as receiver, into an
 * index lookup over a fixed list.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Maps an item index to the grid span of the item at that index. */
class AllSpacesItemsSpan(
    private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The scope is passed as the receiver of span, so span can read maxLineSpan and
        // maxCurrentLineSpan.
        with(scope) { return span(scope, items[index]) }
    }
}
