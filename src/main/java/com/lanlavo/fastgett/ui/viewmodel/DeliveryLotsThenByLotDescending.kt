/*
 * Applies the wrapped comparator first. Only when it returns 0 are lots ordered by the lot string,
 * descending.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.StoreDTO
import kotlin.comparisons.compareValues

class DeliveryLotsThenByLotDescending(
    private val previous: Comparator<StoreDTO>
) : Comparator<StoreDTO> {
    override fun compare(first: StoreDTO, second: StoreDTO): Int {
        var result = previous.compare(first, second)
        if (result != 0) return result
        // A null lot becomes the empty string, which sorts last in this descending order.
        return compareValues(second.lot ?: "", first.lot ?: "")
    }
}
