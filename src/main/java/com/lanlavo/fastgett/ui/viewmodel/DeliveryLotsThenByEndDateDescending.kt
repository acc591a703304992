/*
 * Used as a tie-breaker: the wrapped comparator decides first. Only when it returns 0 are lots
 * ordered by the first ten characters of endDate, latest first.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.StoreDTO
import kotlin.comparisons.compareValues

class DeliveryLotsThenByEndDateDescending(
    private val previous: Comparator<StoreDTO>
) : Comparator<StoreDTO> {
    override fun compare(first: StoreDTO, second: StoreDTO): Int {
        var result = previous.compare(first, second)
        if (result != 0) return result
        // A null endDate becomes "0000-00-00" and so sorts after real dates. The values compare as
        // strings, which follows date order only for zero-padded year-month-day text.
        return compareValues(
            second.endDate?.take(10) ?: "0000-00-00",
            first.endDate?.take(10) ?: "0000-00-00"
        )
    }
}
