/*
 * Adds a price tie-breaker that applies only when the previous comparator reports equality.
 */
package com.lanlavo.fastgett.ui.screens

import com.lanlavo.fastgett.data.model.StoreDTO

private class PriceThenByComparator(val previous: Comparator<StoreDTO>) : Comparator<StoreDTO> {
    override fun compare(a: StoreDTO, b: StoreDTO): Int {
        val cmp = previous.compare(a, b)
        if (cmp != 0) return cmp
        // A null price counts as 0.0 and sorts with the cheapest rows.
        val p1 = a.price ?: 0.0
        val p2 = b.price ?: 0.0
        return compareValues(p1, p2)
    }
}
