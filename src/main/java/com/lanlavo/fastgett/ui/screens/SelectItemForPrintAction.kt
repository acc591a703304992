/*
 * Click handler that chooses one item for printing. On invoke it passes the captured form states,
 * the lot-support flag and the store stock and lot maps, together with the item, to
 * selectItemForPrint. The states and maps are fixed at construction.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.data.model.StoreDTO

internal class SelectItemForPrintAction(
    private val item: ItemDTO,
    private val selectedItem: MutableState<ItemDTO?>,
    private val quantity: MutableState<TextFieldValue?>,
    private val purchaseLot: MutableState<String?>,
    private val purchaseExpiry: MutableState<TextFieldValue?>,
    private val purchaseProduction: MutableState<TextFieldValue?>,
    private val purchaseSerial: MutableState<String?>,
    private val purchaseLocation: MutableState<String?>,
    private val lotsSupported: Boolean,
    private val storeItems: Map<Int?, Double?>?,
    private val storeLotsByItem: Map<Int?, List<StoreDTO>?>?,
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional, and several share a type (quantity, expiry and production;
        // lot, serial and location), so a swapped order would still compile.
        selectItemForPrint(
            selectedItem, quantity, purchaseLot, purchaseExpiry, purchaseProduction,
            purchaseSerial, purchaseLocation,
            lotsSupported,
            storeItems, storeLotsByItem,
            item,
        )
    }
}
