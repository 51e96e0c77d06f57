/*
 * Provides one shared function object that ignores its argument and yields null.
 */
package com.example.gotcha_k3.ui.screens

/** Default lambda of LazyGrid's `items`: returns null for every item. */
internal object NullKeyLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
