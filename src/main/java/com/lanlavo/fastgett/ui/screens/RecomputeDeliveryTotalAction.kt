/*
 * Binds recomputeDeliveryTotal to the price, quantity, delivery-total and trade-discount states as
 * a no-argument action; each call passes the state holders themselves, not snapshots of their
 * values.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

private class RecomputeDeliveryTotalAction(
    private val price: MutableState<String>,
    private val quantity: MutableState<TextFieldValue>,
    private val deliveryTotalText: MutableState<String>,
    private val tradeDiscountText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        recomputeDeliveryTotal(price, quantity, deliveryTotalText, tradeDiscountText)
    }
}
