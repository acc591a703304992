/*
 * Binds the price and markup states so a sale price string callback can recompute the markup from
 * it.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.MutableState

private class MarkupFromSalePriceHandler(
    private val price: MutableState<String>,
    private val salesMarkupText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(salePrice: String) = recomputeMarkupFromSalePrice(price, salesMarkupText, salePrice)
}
