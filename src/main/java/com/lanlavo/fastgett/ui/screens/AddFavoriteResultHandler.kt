/*
 * Result callback for adding a favorite that writes the returned message into addedMessage only on
 * success.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.MutableState

// ─── Add to favorite result ──────────────────────────────────────────────────
internal class AddFavoriteResultHandler(
    private val addedMessage: MutableState<String>,
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, msg: String) {
        // On failure the message is dropped and addedMessage keeps its previous value.
        if (success) addedMessage.value = msg
    }
}
