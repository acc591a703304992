/*
 * Orders rows by trimmed item name, leaving case and locale rules to the supplied string
 * comparator.
 */
package com.lanlavo.fastgett.ui.viewmodel

class OrderRowNameComparator(
    private val delegate: Comparator<in String>,
) : Comparator<OrderRow> {
    override fun compare(
        a: OrderRow,
        b: OrderRow,
    ): Int = delegate.compare(a.item.name.trim(), b.item.name.trim())
}
