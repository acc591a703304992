/*
 * Gathers the price, quantity, delivery total and trade discount states so a percent string
 * callback can apply a trade discount across them, passing all four states plus the entered
 * percent to applyTradeDiscount.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

private class TradeDiscountHandler(
    private val price: MutableState<String>,
    private val quantity: MutableState<TextFieldValue>,
    private val deliveryTotalText: MutableState<String>,
    private val tradeDiscountText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(percent: String) = applyTradeDiscount(price, quantity, deliveryTotalText, tradeDiscountText, percent)
}
