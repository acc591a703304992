/*
 * Compares applied price rules by ascending priority; equal priorities return 0, so a stable sort
 * keeps their input order.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.PriceRuleAppliedDTO

import java.util.Comparator

class PriceRulePriorityComparatorSecond : Comparator<PriceRuleAppliedDTO> {
    override fun compare(o1: PriceRuleAppliedDTO, o2: PriceRuleAppliedDTO) =
        compareValues(o1.priority, o2.priority)
}
