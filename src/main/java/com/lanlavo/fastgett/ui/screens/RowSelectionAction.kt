/*
 * Handles a tap on an existing row. It either opens the item picker, preset to the row's item and
 * marked to replace that index, or sets editRowIndex to edit the row in place. The two picker
 * fields are set before showItemPicker.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lanlavo.fastgett.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastgett.ui.viewmodel.OrderRow

/**
 * Opens the item picker to replace an existing line, or starts editing the line.
 */
internal class RowSelectionAction(
    private val row: OrderRow,
    private val index: Int,
    private val isPurchaseDoc: Boolean,
    private val stornoLotsFlow: Boolean,
    private val isRevisionDoc: Boolean,
    private val isLabelsDoc: Boolean,
    private val pickerInitialItemId: MutableState<Int?>,
    private val replaceRowIndexAfterPicker: MutableState<Int?>,
    private val showItemPicker: MutableState<Boolean>,
    private val editRowIndex: MutableState<Int?>,
    private val state: State<NewOrderUiState>,
) : () -> Unit {
    override fun invoke() {
        // The first matching branch wins. Purchase, storno lots and revision documents always use
        // the picker. Labels documents use it only when workMode is neither 0 nor 1.
        when {
            isPurchaseDoc -> {
                pickerInitialItemId.value = row.item.id
                replaceRowIndexAfterPicker.value = index
                showItemPicker.value = true
            }
            stornoLotsFlow -> {
                pickerInitialItemId.value = row.item.id
                replaceRowIndexAfterPicker.value = index
                showItemPicker.value = true
            }
            isRevisionDoc -> {
                pickerInitialItemId.value = row.item.id
                replaceRowIndexAfterPicker.value = index
                showItemPicker.value = true
            }
            isLabelsDoc && state.value.workMode != 0 && state.value.workMode != 1 -> {
                pickerInitialItemId.value = row.item.id
                replaceRowIndexAfterPicker.value = index
                showItemPicker.value = true
            }
            // Any document in workMode 4 also uses the picker. Everything else, including labels
            // documents in mode 0 or 1, is edited in place.
            state.value.workMode == 4 -> {
                pickerInitialItemId.value = row.item.id
                replaceRowIndexAfterPicker.value = index
                showItemPicker.value = true
            }
            else -> editRowIndex.value = index
        }
    }
}
