/*
 * Sorts lots by the first ten characters of endDate, earliest first, compared as strings. A
 * missing endDate counts as "9999-12-31", so it sorts after real dates.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.StoreDTO
import kotlin.comparisons.compareValues

class SaleLotsByEndDate : Comparator<StoreDTO> {
    override fun compare(first: StoreDTO, second: StoreDTO): Int {
        val firstDate = first.endDate?.take(10) ?: "9999-12-31"
        val secondDate = second.endDate?.take(10) ?: "9999-12-31"
        return compareValues(firstDate, secondDate)
    }
}
