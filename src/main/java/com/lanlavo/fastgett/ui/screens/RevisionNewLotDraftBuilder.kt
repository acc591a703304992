/*
 * Adapts buildRevisionNewLotDraftFromPurchaseFields into a stateless eight-argument function
 * value, forwarding price group, lot, catalog sale price, raw lot end date, quantity, delivery
 * total, trade discount and markup text unchanged and in the same order.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.ui.text.input.TextFieldValue

private object RevisionNewLotDraftBuilder : (Int, String, Double?, String, TextFieldValue, TextFieldValue, String, String) -> RevisionNewLotDraft {
    override fun invoke(
        priceGroup: Int,
        lot: String,
        catalogSalePrice: Double?,
        objectLotEndDateRaw: String,
        quantity: TextFieldValue,
        deliveryTotal: TextFieldValue,
        tradeDiscountPct: String,
        salesMarkupStr: String
    ): RevisionNewLotDraft = buildRevisionNewLotDraftFromPurchaseFields(
        priceGroup, lot, catalogSalePrice, objectLotEndDateRaw, quantity, deliveryTotal, tradeDiscountPct, salesMarkupStr
    )
}
