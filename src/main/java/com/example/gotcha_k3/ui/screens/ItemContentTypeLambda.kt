/*
 * Turns a per-item content-type function into an index-based one using the captured list.
 */
package com.example.gotcha_k3.ui.screens

/** Maps a grid index to the content type of the item at that index. */
internal class ItemContentTypeLambda(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
