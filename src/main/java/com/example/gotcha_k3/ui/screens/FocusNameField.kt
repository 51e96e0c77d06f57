/*
 * Requests focus through the given FocusRequester from within a suspending context.
 */
package com.example.gotcha_k3.ui.screens

import androidx.compose.ui.focus.FocusRequester

private suspend fun focusNameField(nameFocus: FocusRequester) {
    nameFocus.requestFocus()
}
