/*
 * Compares with the given comparator first and breaks ties by documentNumber.
 */
package com.lanlavo.fastgett.ui.viewmodel

class ThenByDocumentNumberDescending(
    private val thenByDescending: Comparator<StornoCreditSalePickUi>,
) : Comparator<StornoCreditSalePickUi> {
    override fun compare(a: StornoCreditSalePickUi, b: StornoCreditSalePickUi): Int {
        val primary = thenByDescending.compare(a, b)
        if (primary != 0) return primary
        // The arguments are swapped, so higher document numbers sort earlier, as in
        // DocDateDescendingComparator.
        return compareValues(b.documentNumber, a.documentNumber)
    }
}
