/*
 * Freezes the purchase flow flags, effective price group and lastPrices map so a single-argument
 * function can price each item through unitPriceForDocument with those settings.
 */
package com.lanlavo.fastgett.ui.screens

import com.lanlavo.fastgett.data.model.ItemDTO

internal class UnitPriceFunction(
    private val isPurchaseFlow: Boolean,
    private val hidePurchaseTradeAndSumFields: Boolean,
    private val effectivePriceGroup: Int,
    private val lastPrices: Map<Int, Double>
) : (ItemDTO) -> Double {
    override fun invoke(item: ItemDTO): Double = unitPriceForDocument(isPurchaseFlow, hidePurchaseTradeAndSumFields, effectivePriceGroup, lastPrices, item)
}
