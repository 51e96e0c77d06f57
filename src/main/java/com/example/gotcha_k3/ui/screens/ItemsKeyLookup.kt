/*
 * Maps a grid index to a key by applying key to the item at that index.
 */
package com.example.gotcha_k3.ui.screens

class ItemsKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(items[index])
}
