package com.lanlavo.fastgett.ui.screens

import com.lanlavo.fastgett.data.model.StoreDTO

/** Вторичная сортировка по лоту (пустая строка, если лот не указан) после основного критерия. */
private class LotThenByComparator(val previous: Comparator<StoreDTO>) : Comparator<StoreDTO> {
    override fun compare(a: StoreDTO, b: StoreDTO): Int {
        val cmp = previous.compare(a, b)
        if (cmp != 0) return cmp
        // An empty string sorts before any non-empty lot, so entries with no lot come first within
        // a tie.
        val l1 = a.lot ?: ""
        val l2 = b.lot ?: ""
        return compareValues(l1, l2)
    }
}
