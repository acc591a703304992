/*
 * Only when the wrapped comparator returns 0 are lots ordered by lotId, ascending.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.StoreDTO
import kotlin.comparisons.compareValues

class LabelLotsThenByLotIdNullsLast(
    private val previous: Comparator<StoreDTO>
) : Comparator<StoreDTO> {
    override fun compare(first: StoreDTO, second: StoreDTO): Int {
        var result = previous.compare(first, second)
        if (result != 0) return result
        // A null lotId becomes Int.MAX_VALUE, so it sorts after every id except one equal to
        // Int.MAX_VALUE, which it ties with.
        return compareValues(first.lotId ?: Int.MAX_VALUE, second.lotId ?: Int.MAX_VALUE)
    }
}
