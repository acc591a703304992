/*
 * Used as a tie-breaker after the wrapped comparator: the lower price comes first. A null price
 * counts as 0.0, so it ranks with zero-priced lots, ahead of positive prices.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.StoreDTO
import kotlin.comparisons.compareValues

class LabelLotsThenByPrice(
    private val previous: Comparator<StoreDTO>
) : Comparator<StoreDTO> {
    override fun compare(first: StoreDTO, second: StoreDTO): Int {
        var result = previous.compare(first, second)
        if (result != 0) return result
        return compareValues(first.price ?: 0.0, second.price ?: 0.0)
    }
}
