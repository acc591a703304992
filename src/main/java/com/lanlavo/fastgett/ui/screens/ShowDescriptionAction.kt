/*
 * Opens the description panel for an item by making it the panel's current item when invoked.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.MutableState

import com.lanlavo.fastgett.data.model.ItemDTO

internal class ShowDescriptionAction(
    private val item: ItemDTO,
    private val descriptionPanelItem: MutableState<ItemDTO?>,
) : () -> Unit {
    override fun invoke() {
        descriptionPanelItem.value = item
    }
}
