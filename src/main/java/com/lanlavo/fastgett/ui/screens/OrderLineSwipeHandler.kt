/*
 * Turns a swipe on a source order line into a new row of the document being built. The path
 * depends on the document kind: storno credit first, then purchase, otherwise sale or transfer.
 * Each path asks the view model to add a row and gets an index back. A non-negative index means a
 * row was added, and the picker paths store that index so the picker replaces that row. Negative
 * results become toasts or are dropped.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.data.model.OperationDTO
import com.lanlavo.fastgett.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel

/**
 * Handles swipe gestures on order line rows for purchase/sale/transfer scenarios.
 */
internal class OrderLineSwipeHandler(
    private val context: Context,
    private val viewModel: OrdersViewModel,
    private val itemsById: Map<Int, ItemDTO>,
    private val isStornoCreditDoc: Boolean,
    private val stornoLotsFlow: Boolean,
    private val isPurchaseDoc: Boolean,
    private val isTransferDoc: Boolean,
    private val replaceRowIndexAfterPicker: MutableState<Int?>,
    private val showItemPicker: MutableState<Boolean>,
    private val pickerInitialItemId: MutableState<Int?>,
    private val state: State<NewOrderUiState>,
) : (OperationDTO) -> Unit {
    /**
     * Runs once per completed swipe, as an (OperationDTO) -> Unit callback.
     */
    override fun invoke(line: OperationDTO) {
        // Checked first, so a storno credit document never reaches the purchase or sale paths,
        // even if isPurchaseDoc is also true.
        if (isStornoCreditDoc) {
            when (val idx = viewModel.addStornoRowFromSaleSwipe(line)) {
                // -2: nothing left to return
                -2 -> {
                    Toast.makeText(
                        context,
                        "Количеството за връщане е изчерпано.",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
                else -> {
                    // Negative results other than -2 are dropped here without a toast, unlike the
                    // sale path.
                    if (idx >= 0) {
                        // Without the storno lots flow the added row stays as it is. With it, the
                        // picker opens on the line's item so row idx is replaced by the chosen
                        // item.
                        if (stornoLotsFlow) {
                            pickerInitialItemId.value = line.itemId
                            replaceRowIndexAfterPicker.value = idx
                            showItemPicker.value = true
                        }
                    }
                }
            }
            // Keeps the storno case from falling through to the purchase or sale branches.
            return
        }
        if (isPurchaseDoc) {
            // A line without an item id or quantity is ignored with no message.
            val itemId = line.itemId ?: return
            val qty = line.quantity ?: return
            // Blank notes become null, so "  " gives null and " x " gives "x".
            val note = line.note?.trim()?.takeIf { it.isNotEmpty() }
            val idx = viewModel.addPurchaseRowFromRequestSwipe(itemId, qty, note)
            if (idx >= 0) {
                pickerInitialItemId.value = itemId
                replaceRowIndexAfterPicker.value = idx
                showItemPicker.value = true
            } else {
                Toast.makeText(
                    context,
                    "Стоката не е в списъка или количеството е нулево.",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        } else {
            // Sales need a selected partner and transfers need a destination location. Both are
            // checked before the view model is called, so nothing is added when they are missing.
            if (!isTransferDoc && state.value.selectedPartner == null) {
                Toast.makeText(context, "Избери клиент преди добавяне.", Toast.LENGTH_SHORT).show()
                return
            }
            if (isTransferDoc && state.value.transferDestinationLocation == null) {
                Toast.makeText(
                    context,
                    "Избери обект (целеви) преди добавяне.",
                    Toast.LENGTH_SHORT,
                ).show()
                return
            }
            val itemId = line.itemId ?: return
            when (val idx = viewModel.addSaleRowFromOrderSwipe(line)) {
                // -2: item has no stock in the warehouse
                -2 -> {
                    // The name falls back from the line's name, to the catalog entry in itemsById,
                    // to a generic label with the id. For example, item 42 missing from both gives
                    // a label with 42.
                    val name = line.itemName
                        ?: itemsById[itemId]?.name
                        ?: "Стока $itemId"
                    Toast.makeText(
                        context,
                        "„${name.trim()}“ няма наличност на склада и не може да се добави от поръчката.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
                else -> {
                    // Any other negative result gets the generic toast.
                    if (idx >= 0) {
                        pickerInitialItemId.value = itemId
                        replaceRowIndexAfterPicker.value = idx
                        showItemPicker.value = true
                    } else {
                        Toast.makeText(
                            context,
                            "Стоката не е в списъка или количеството е нулево.",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            }
        }
    }
}
