/*
 * Click callback that makes one group the active partner filter: it records the group as selected,
 * clears the search text, applies the group filter, closes the group tree dialog and then moves
 * focus to the requester.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.lanlavo.fastgett.data.model.PartnersGroupDTO

internal class GroupSelectAction(
    private val group: PartnersGroupDTO,
    private val onSearchChange: (String) -> Unit,
    private val onPartnerGroupFilterChange: (Int?) -> Unit,
    private val focusRequester: FocusRequester,
    private val selectedGroupId: MutableState<Int?>,
    private val showGroupTreeDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectedGroupId.value = group.id
        onSearchChange("")
        onPartnerGroupFilterChange(group.id)
        showGroupTreeDialog.value = false
        // Focus is requested last, after the dialog has been marked hidden.
        focusRequester.requestFocus()
    }
}
