/*
 * Looks up the pin by id and deletes it, ignoring unknown ids.
 */
package com.example.gotcha_k3.ui.screens

import com.example.gotcha_k3.data.GotchaRepository

suspend fun deletePinAction(repo: GotchaRepository, pinId: String) {
    val p = repo.getPin(pinId) ?: return
    repo.deletePin(p)
}
