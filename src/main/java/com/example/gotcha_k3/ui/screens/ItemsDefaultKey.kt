/*
 * A key function that returns null for every item.
 */
package com.example.gotcha_k3.ui.screens

object ItemsDefaultKey : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null
}
