/*
 * Used as a tie-breaker: the wrapped comparator decides first, and on a tie the higher price comes
 * first.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.StoreDTO
import kotlin.comparisons.compareValues

class DeliveryLotsThenByPriceDescending(
    private val previous: Comparator<StoreDTO>
) : Comparator<StoreDTO> {
    override fun compare(first: StoreDTO, second: StoreDTO): Int {
        var result = previous.compare(first, second)
        if (result != 0) return result
        // A null price counts as 0.0, so unpriced lots follow any positive price.
        return compareValues(second.price ?: 0.0, first.price ?: 0.0)
    }
}
