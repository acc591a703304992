/*
 * Binds the price and sale price text states so a markup string callback recomputes the sale price
 * from it.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.MutableState

private class SalePriceFromMarkupHandler(
    private val price: MutableState<String>,
    private val salePriceText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(markup: String) = recomputeSalePriceFromMarkup(price, salePriceText, markup)
}
