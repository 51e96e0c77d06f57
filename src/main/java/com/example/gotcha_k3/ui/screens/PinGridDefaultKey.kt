/*
 * Key function that returns null for every item, whatever it receives.
 */
package com.example.gotcha_k3.ui.screens

private object PinGridDefaultKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
