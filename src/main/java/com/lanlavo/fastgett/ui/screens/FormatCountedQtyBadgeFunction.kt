/*
 * Exposes formatCountedQtyBadge as a function object over an item and a counted quantity.
 */
package com.lanlavo.fastgett.ui.screens

import com.lanlavo.fastgett.data.model.ItemDTO

private object FormatCountedQtyBadgeFunction : (ItemDTO, Double) -> String {
    override fun invoke(item: ItemDTO, qty: Double): String = formatCountedQtyBadge(item, qty)
}
