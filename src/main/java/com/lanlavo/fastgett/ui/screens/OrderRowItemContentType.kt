/*
 * Gives every row a null content type; items[index] still throws for out-of-range indexes.
 */
package com.lanlavo.fastgett.ui.screens

import com.lanlavo.fastgett.ui.viewmodel.OrderRow

internal class OrderRowItemContentType(private val items: List<OrderRow>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
