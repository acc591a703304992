/*
 * Drills into a goods group when tapped: it pushes the group onto the navigation stack and clears
 * the search text and the current item selection.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.MutableState

import com.lanlavo.fastgett.data.model.GoodsGroupDTO
import com.lanlavo.fastgett.data.model.ItemDTO

internal class SelectGroupAction(
    private val group: GoodsGroupDTO,
    private val groupStack: MutableState<List<GoodsGroupDTO>>,
    private val searchQuery: MutableState<String>,
    private val selectedItem: MutableState<ItemDTO?>,
) : () -> Unit {
    override fun invoke() {
        // The plus operator builds a new list with the group at the end, so assigning it replaces
        // the state value.
        groupStack.value = groupStack.value + group
        searchQuery.value = ""
        selectedItem.value = null
    }
}
