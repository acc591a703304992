package com.lanlavo.fastgett.ui.screens

import android.content.Context

import androidx.compose.runtime.State

import com.lanlavo.fastgett.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastgett.ui.viewmodel.OrderRow
import com.lanlavo.fastgett.util.LabelPrinting

/**
 * Returns null when printing succeeded, else an error message. Item groups and note are read from
 * the state at call time.
 */
fun printLabelsForState(
    context: Context,
    template: LabelPrinting.Template,
    rows: List<OrderRow>,
    state: State<NewOrderUiState>
): String? {
    return LabelPrinting.printLabels(
        context = context,
        template = template,
        rows = rows,
        companyName = LabelPrinting.companyName(context),
        currency = "EUR",
        itemGroups = state.value.itemGroups,
        note = state.value.note
    )
}
