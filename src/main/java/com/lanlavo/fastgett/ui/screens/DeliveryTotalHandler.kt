/*
 * Binds the quantity, price and trade discount states so a plain string callback can apply an
 * entered delivery total to all three through applyDeliveryTotal.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

private class DeliveryTotalHandler(
    private val quantity: MutableState<TextFieldValue>,
    private val price: MutableState<String>,
    private val tradeDiscountText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(total: String) = applyDeliveryTotal(quantity, price, tradeDiscountText, total)
}
