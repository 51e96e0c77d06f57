/*
 * Turns a per-item key function into an index-based one by reading the captured list.
 */
package com.example.gotcha_k3.ui.screens

/** Maps a grid index to the key of the item at that index. */
internal class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
