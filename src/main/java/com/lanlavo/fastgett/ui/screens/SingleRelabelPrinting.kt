/*
 * Prints one relabel label for an order row off the main thread and reports the outcome in a
 * toast, using the item groups from the current UI state and currency fixed to EUR.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.State

import com.lanlavo.fastgett.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastgett.ui.viewmodel.OrderRow
import com.lanlavo.fastgett.util.LabelPrinting

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun printSingleRelabelAndNotify(
    context: Context,
    row: OrderRow,
    selectedTemplate: LabelPrinting.Template?,
    useLotBarcode: Boolean,
    state: State<NewOrderUiState>
) {
    // After the IO block, execution resumes on the caller's dispatcher, where the toasts are
    // shown.
    val res = withContext(Dispatchers.IO) {
        LabelPrinting.printSingleRelabel(
            context = context,
            row = row,
            company = LabelPrinting.companyName(context),
            currency = "EUR",
            goodsGroups = state.value.itemGroups,
            template = selectedTemplate,
            lotLabelMode = useLotBarcode
        )
    }
    // A null result means the label was sent; any other value is an error text, shown for longer.
    if (res == null) {
        Toast.makeText(context, "Етикетът е изпратен за печат.", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, res, Toast.LENGTH_LONG).show()
    }
}
