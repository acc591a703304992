/*
 * Adds a tie-breaker to another store comparator: lotId decides the order only when previous
 * returns zero.
 */
package com.lanlavo.fastgett.ui.screens

import com.lanlavo.fastgett.data.model.StoreDTO

private class LotIdThenByComparator(val previous: Comparator<StoreDTO>) : Comparator<StoreDTO> {
    override fun compare(a: StoreDTO, b: StoreDTO): Int {
        val cmp = previous.compare(a, b)
        if (cmp != 0) return cmp
        // A null lotId maps to Int.MAX_VALUE, so rows without one come last.
        val i1 = a.lotId ?: Int.MAX_VALUE
        val i2 = b.lotId ?: Int.MAX_VALUE
        return compareValues(i1, i2)
    }
}
