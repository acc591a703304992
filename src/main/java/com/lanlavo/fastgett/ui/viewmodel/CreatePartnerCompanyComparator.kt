/*
 * Orders partners by company name; compareValues sorts a null company before any non-null one.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.PartnerDTO

import kotlin.comparisons.compareValues

private class CreatePartnerCompanyComparator : Comparator<PartnerDTO> {
    override fun compare(o1: PartnerDTO, o2: PartnerDTO): Int {
        return compareValues(o1.company, o2.company)
    }
}
