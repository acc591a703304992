/*
 * Orders storno sale picks by their docDate text, newest first; a missing date counts as empty
 * text and sorts last.
 */
package com.lanlavo.fastgett.ui.viewmodel

internal class StornoDocDateDescendingComparator : Comparator<StornoCreditSalePickUi> {
    override fun compare(
        a: StornoCreditSalePickUi,
        b: StornoCreditSalePickUi
    ): Int = compareValues(b.docDate ?: "", a.docDate ?: "")
}
