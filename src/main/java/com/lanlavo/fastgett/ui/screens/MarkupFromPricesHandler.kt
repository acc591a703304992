/*
 * Captures the sales markup state so a two-string callback recomputes the markup from purchase and
 * sale prices.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.MutableState

private class MarkupFromPricesHandler(private val salesMarkupText: MutableState<String>) : (String, String) -> Unit {
    override fun invoke(purchasePrice: String, salePrice: String) = recomputeMarkupFromPrices(salesMarkupText, purchasePrice, salePrice)
}
