/*
 * Callback for picking a lot of one item. Each chosen StoreDTO is forwarded, with the item and the
 * captured form states, to selectItemWithLot.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.data.model.StoreDTO

internal class SelectLotAction(
    private val item: ItemDTO,
    private val selectedItem: MutableState<ItemDTO?>,
    private val quantity: MutableState<TextFieldValue?>,
    private val purchaseLot: MutableState<String?>,
    private val purchaseExpiry: MutableState<TextFieldValue?>,
    private val purchaseProduction: MutableState<TextFieldValue?>,
    private val purchaseSerial: MutableState<String?>,
    private val purchaseLocation: MutableState<String?>,
) : (StoreDTO) -> Unit {
    override fun invoke(lot: StoreDTO) {
        // Positional arguments with repeated MutableState types must keep selectItemWithLot's
        // parameter order, or values land in the wrong field silently.
        selectItemWithLot(
            selectedItem, quantity, purchaseLot, purchaseExpiry, purchaseProduction,
            purchaseSerial, purchaseLocation,
            item,
            lot,
        )
    }
}
