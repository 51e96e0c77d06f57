/*
 * Maps a grid index to a content type by applying contentType to the item at that index.
 */
package com.example.gotcha_k3.ui.screens

class ItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
