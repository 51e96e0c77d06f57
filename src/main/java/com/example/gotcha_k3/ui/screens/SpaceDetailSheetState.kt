/*
 * A global mutable holder of two nullable ids; deleteSpaceAction resets openPinId.
 */
package com.example.gotcha_k3.ui.screens

object SpaceDetailSheetState {
    var forSpaceId: String? = null
    var openPinId: String? = null
}
