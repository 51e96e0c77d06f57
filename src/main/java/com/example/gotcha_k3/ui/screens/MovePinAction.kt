/*
 * Converts the float drop coordinates to Double and passes them to repo.movePin.
 */
package com.example.gotcha_k3.ui.screens

import com.example.gotcha_k3.data.GotchaRepository
import com.example.gotcha_k3.data.db.PinEntity

suspend fun movePinAction(repo: GotchaRepository, entity: PinEntity, nx: Float, ny: Float) {
    repo.movePin(entity, nx.toDouble(), ny.toDouble())
}
