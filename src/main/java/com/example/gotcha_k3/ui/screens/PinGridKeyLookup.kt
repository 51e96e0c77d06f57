/*
 * Adapts a per-item key function into an index-based lookup over the list.
 */
package com.example.gotcha_k3.ui.screens

private class PinGridKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
