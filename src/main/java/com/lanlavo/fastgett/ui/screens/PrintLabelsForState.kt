/*
 * Passes the current order screen state and rows to the label printer and returns its error text,
 * or null.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.Context

import androidx.compose.runtime.State

import com.lanlavo.fastgett.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastgett.ui.viewmodel.OrderRow
import com.lanlavo.fastgett.util.LabelPrinting

fun printLabelsForState(
    context: Context,
    template: LabelPrinting.Template,
    rows: List<OrderRow>,
    state: State<NewOrderUiState>
): String? {
    // The currency is fixed to EUR, and the goods groups and note are read from the state at the
    // moment of the call.
    return LabelPrinting.printLabels(
        context = context,
        template = template,
        rows = rows,
        company = LabelPrinting.companyName(context),
        currency = "EUR",
        goodsGroups = state.value.itemGroups,
        operationNote = state.value.note
    )
}
