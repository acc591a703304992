/*
 * Click handler that enters a goods group: it pushes the group onto the navigation stack, then
 * clears the search text and the set of barcode-ambiguous ids.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.MutableState

import com.lanlavo.fastgett.data.model.GoodsGroupDTO

internal class GroupNavigateAction(
    private val group: GoodsGroupDTO,
    private val groupStack: MutableState<List<GoodsGroupDTO>>,
    private val searchQuery: MutableState<String>,
    private val barcodeAmbiguousIds: MutableState<Set<Int>?>,
) : () -> Unit {
    override fun invoke() {
        // += on a read-only List assigns a new list to value, so the state change is observed.
        groupStack.value += group
        searchQuery.value = ""
        barcodeAmbiguousIds.value = null
    }
}
