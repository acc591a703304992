package com.lanlavo.fastgett.ui.viewmodel

import java.util.Locale

// Orders pending orders by partner city, ignoring case.
internal class PartnerCityComparator : Comparator<PendingOrderCardUi> {
    /**
     * Locale.ROOT keeps the order the same on every device, so "Sofia" and "sofia" compare equal.
     */
    override fun compare(left: PendingOrderCardUi, right: PendingOrderCardUi): Int =
        compareValues(
            left.partnerCity.lowercase(Locale.ROOT),
            right.partnerCity.lowercase(Locale.ROOT)
        )
}
