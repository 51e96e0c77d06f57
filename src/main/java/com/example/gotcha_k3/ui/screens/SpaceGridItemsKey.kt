/*
 * Turns a per-item key function into an index lookup.
 */
package com.example.gotcha_k3.ui.screens

/** Maps an item index to the key of the item at that index. */
class SpaceGridItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside the list's range throws from the list access.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
