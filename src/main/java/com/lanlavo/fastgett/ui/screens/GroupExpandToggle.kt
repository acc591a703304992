/*
 * Click callback that adds or removes one group's code in the shared set of expanded group codes.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.MutableState
import com.lanlavo.fastgett.data.model.PartnersGroupDTO

internal class GroupExpandToggle(
    private val isExpanded: Boolean,
    private val group: PartnersGroupDTO,
    private val expandedCodes: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // A new set is assigned rather than mutated in place, so the state change is observed.
        expandedCodes.value =
            if (isExpanded) expandedCodes.value - group.code
            else expandedCodes.value + group.code
    }
}
