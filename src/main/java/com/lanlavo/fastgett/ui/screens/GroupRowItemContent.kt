package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lanlavo.fastgett.data.model.GoodsGroupDTO
import com.lanlavo.fastgett.data.model.ItemDTO

// Элемент списка: строка группы товаров с количеством товаров в её ветке.
private class GroupRowItemContent(
    private val items: List<Any>,
    private val pickerItems: List<Any?>,
    private val itemGroups: List<Any?>,
    private val stockFilterItems: Map<Any?, Double?>,
    private val filterByStock: Boolean,
    private val selectedItem: MutableState<ItemDTO?>,
    private val groupStack: MutableState<Any?>,
    private val searchQuery: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws unless the entry at this index is a GoodsGroupDTO.
        val g = items[index] as GoodsGroupDTO
        // Not remembered, so the branch count is recomputed on every recomposition of the row.
        val cnt =
            itemPickerCountInBranch(
                g,
                pickerItems,
                itemGroups,
                stockFilterItems,
                filterByStock,
            )
        val onGroupRowClick =
            remember(g, selectedItem) {
                GroupRowClick(
                    g,
                    groupStack,
                    searchQuery,
                    selectedItem,
                )
            }
        PickerGroupRow(
            g.name,
            cnt,
            onGroupRowClick,
        )
    }
}
