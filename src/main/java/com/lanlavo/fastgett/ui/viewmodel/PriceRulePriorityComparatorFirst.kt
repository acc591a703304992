/*
 * Orders applied price rules by ascending priority, so a lower value sorts first; for example,
 * priority 1 comes before 3.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.PriceRuleAppliedDTO

import java.util.Comparator

class PriceRulePriorityComparatorFirst : Comparator<PriceRuleAppliedDTO> {
    override fun compare(o1: PriceRuleAppliedDTO, o2: PriceRuleAppliedDTO) =
        compareValues(o1.priority, o2.priority)
}
