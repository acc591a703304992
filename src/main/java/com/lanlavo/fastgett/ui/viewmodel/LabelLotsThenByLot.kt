/*
 * Keeps the wrapped comparator's order. Only when it returns 0 are lots sorted by lot, ascending,
 * with a null lot treated as the empty string and placed first.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.StoreDTO
import kotlin.comparisons.compareValues

class LabelLotsThenByLot(
    private val previous: Comparator<StoreDTO>
) : Comparator<StoreDTO> {
    override fun compare(first: StoreDTO, second: StoreDTO): Int {
        var result = previous.compare(first, second)
        if (result != 0) return result
        return compareValues(first.lot ?: "", second.lot ?: "")
    }
}
