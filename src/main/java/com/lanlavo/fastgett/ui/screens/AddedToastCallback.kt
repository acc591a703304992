/*
 * Adapts a one-string callback to pushAddedToast by binding the shared addedMessage state, so
 * callers pass only the message text.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.MutableState

// ─── Added item toast ────────────────────────────────────────────────────────
internal class AddedToastCallback(
    private val addedMessage: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(message: String) {
        pushAddedToast(addedMessage, message)
    }
}
