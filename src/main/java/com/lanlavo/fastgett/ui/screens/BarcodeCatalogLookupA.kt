/*
 * Holds a view model and barcode text so the catalog lookup runs later as a call.
 */
package com.lanlavo.fastgett.ui.screens

import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel

private class BarcodeCatalogLookupA(
    private val viewModel: OrdersViewModel,
    private val cleaned: String,
) {
    operator fun invoke(): List<ItemDTO> =
        viewModel.findCatalogItemsByBarcode(cleaned)
}
