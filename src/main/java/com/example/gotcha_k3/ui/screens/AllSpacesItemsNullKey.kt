/*
 * A stateless singleton function object that maps any argument, including null, to null.
 */
package com.example.gotcha_k3.ui.screens

/** Item factory that yields null for every item. */
object AllSpacesItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
