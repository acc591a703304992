/*
 * Orders rows by a delegate comparator and breaks ties by lot text, trimmed and lowercased, with a
 * null lot treated as empty.
 */
package com.lanlavo.fastgett.ui.viewmodel

class OrderRowLotComparator(
    private val delegate: Comparator<OrderRow>,
) : Comparator<OrderRow> {
    override fun compare(
        a: OrderRow,
        b: OrderRow,
    ): Int {
        val r = delegate.compare(a, b)
        if (r != 0) return r
        val la = a.lot?.trim()?.lowercase() ?: ""
        val lb = b.lot?.trim()?.lowercase() ?: ""
        return compareValues(la, lb)
    }
}
