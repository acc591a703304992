/*
 * Orders rows by a delegate comparator and breaks ties by priceIn, where a missing price counts as
 * 0.0 and ties with zero.
 */
package com.lanlavo.fastgett.ui.viewmodel

class OrderRowPriceInComparator(
    private val delegate: Comparator<OrderRow>,
) : Comparator<OrderRow> {
    override fun compare(
        a: OrderRow,
        b: OrderRow,
    ): Int {
        val r = delegate.compare(a, b)
        if (r != 0) return r
        return compareValues(a.priceIn ?: 0.0, b.priceIn ?: 0.0)
    }
}
