/*
 * After a tie from the wrapped comparator, lots are ordered by lotId, ascending. A null lotId
 * counts as 0 and so comes before positive ids.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.StoreDTO
import kotlin.comparisons.compareValues

class SaleLotsThenByLotId(
    private val previous: Comparator<StoreDTO>
) : Comparator<StoreDTO> {
    override fun compare(first: StoreDTO, second: StoreDTO): Int {
        var result = previous.compare(first, second)
        if (result != 0) return result
        return compareValues(first.lotId ?: 0, second.lotId ?: 0)
    }
}
