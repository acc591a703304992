/*
 * Orders rows by a delegate comparator and breaks ties by lotId, where compareValues ranks null
 * first.
 */
package com.lanlavo.fastgett.ui.viewmodel

class OrderRowLotIdComparator(
    private val delegate: Comparator<OrderRow>,
) : Comparator<OrderRow> {
    override fun compare(
        a: OrderRow,
        b: OrderRow,
    ): Int {
        val r = delegate.compare(a, b)
        if (r != 0) return r
        return compareValues(a.lotId, b.lotId)
    }
}
