package com.lanlavo.fastgett.ui.viewmodel

/** Низходящо по дата на документа (сравнение на низове, липсваща дата се брои за празен низ). */
class DocDateDescendingComparator : Comparator<StornoCreditSalePickUi> {
    /**
     * Comparing b to a gives descending order, so null dates sort last.
     */
    override fun compare(a: StornoCreditSalePickUi, b: StornoCreditSalePickUi): Int =
        compareValues(b.docDate ?: "", a.docDate ?: "")
}
