/*
 * Maps a grid index to the content type of the item stored there.
 */
package com.example.gotcha_k3.ui.screens

private class PinGridContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
