/*
 * Click handler that asks onAddFavorite to add the bound item, passing an AddFavoriteResultHandler
 * so that a successful result's message lands in addedMessage.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.MutableState

import com.lanlavo.fastgett.data.model.ItemDTO

// ─── Add to favorite ─────────────────────────────────────────────────────────
internal class AddFavoriteAction(
    private val onAddFavorite: (ItemDTO, (Boolean, String) -> Unit) -> Unit,
    private val item: ItemDTO,
    private val addedMessage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onAddFavorite(item, AddFavoriteResultHandler(addedMessage))
    }
}
