/*
 * Sorts StoreDTO lots by lotId, highest first. A null lotId counts as 0, so it lands after
 * positive ids.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.StoreDTO
import kotlin.comparisons.compareValues

class DeliveryLotsByLotIdDescending : Comparator<StoreDTO> {
    override fun compare(first: StoreDTO, second: StoreDTO): Int {
        return compareValues(second.lotId ?: 0, first.lotId ?: 0)
    }
}
