/*
 * Forwards a print request to HtmlLabelPrinting.printLabelsHtml, passing all nine arguments in the
 * same order and returning its nullable String unchanged.
 */
package com.lanlavo.fastgett.util

import android.content.Context
import com.lanlavo.fastgett.data.model.GoodsGroupDTO
import com.lanlavo.fastgett.ui.viewmodel.OrderRow

/**
 * Prints labels through the HTML pipeline.
 */
suspend fun printLabels(
    context: Context,
    template: LabelPrinting.Template,
    rows: List<OrderRow>,
    company: String,
    currency: String,
    goodsGroups: List<GoodsGroupDTO>,
    operationNote: String,
    lotLabelMode: Boolean,
    lotLabelModeForRow: (OrderRow) -> Boolean
): String? {
    // Neither lotLabelMode nor the per-row lotLabelModeForRow callback is read here; both are
    // handed on as is.
    return HtmlLabelPrinting.printLabelsHtml(
        context,
        template,
        rows,
        company,
        currency,
        goodsGroups,
        operationNote,
        lotLabelMode,
        lotLabelModeForRow
    )
}
