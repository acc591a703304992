/*
 * Wraps a primary comparator so that ties fall back to documentNumber in descending order; for
 * example, equal dates with numbers 5 and 9 put 9 first.
 */
package com.lanlavo.fastgett.ui.viewmodel

internal class StornoThenByDocumentNumberDescendingComparator(
    private val comparator: Comparator<StornoCreditSalePickUi>
) : Comparator<StornoCreditSalePickUi> {
    override fun compare(
        a: StornoCreditSalePickUi,
        b: StornoCreditSalePickUi
    ): Int {
        val primaryCompare = comparator.compare(a, b)
        if (primaryCompare != 0) return primaryCompare
        return compareValues(b.documentNumber, a.documentNumber)
    }
}
