/*
 * Orders store rows by end date, comparing the first ten characters of each as plain text.
 */
package com.lanlavo.fastgett.ui.screens

import com.lanlavo.fastgett.data.model.StoreDTO

private class EndDateComparator : Comparator<StoreDTO> {
    override fun compare(a: StoreDTO, b: StoreDTO): Int {
        // A null endDate becomes the 9999-12-31 sentinel, so undated rows sort after yyyy-MM-dd
        // dates.
        val d1 = a.endDate?.take(10) ?: "9999-12-31"
        val d2 = b.endDate?.take(10) ?: "9999-12-31"
        return compareValues(d1, d2)
    }
}
