/*
 * Adapts a per-item content-type function into an index lookup over a fixed list.
 */
package com.example.gotcha_k3.ui.screens

/** Maps an item index to the content type of the item at that index. */
class AllSpacesItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
