/*
 * Renders one group row of the relabel picker list. The entry at the index is cast to a goods
 * group, its branch item count is computed, and the row is drawn with a GroupNavigateAction as its
 * tap handler. relabelPickerCountInBranch widens the store-item map keys to Any? before calling
 * itemPickerCountInBranch.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.lanlavo.fastgett.data.model.GoodsGroupDTO

internal class RelabelPickerGroupItem(
    private val items: List<Any>,
    private val allItems: List<Any>,
    private val itemGroups: List<Any>,
    private val storeItems: Map<Int, Double?>?,
    private val filterByStock: Boolean,
    private val groupStack: MutableState<List<GoodsGroupDTO>>,
    private val searchQuery: MutableState<String>,
    private val barcodeAmbiguousIds: MutableState<Set<Int>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the entry at index is not a GoodsGroupDTO, so only group
        // indices may be routed here.
        val group = items[index] as GoodsGroupDTO
        // Recomputed on each recomposition from the full item and group lists.
        val count = relabelPickerCountInBranch(group, allItems, itemGroups, storeItems, filterByStock)
        // The navigate action is remembered with the group as its key, so recompositions reuse one
        // instance until the group changes.
        PickerGroupRow(
            group.name,
            count,
            remember(group) { GroupNavigateAction(group, groupStack, searchQuery, barcodeAmbiguousIds) },
        )
    }
}

/** Брой на стоките в клона на групата, само налични при [filterByStock]. */
internal fun relabelPickerCountInBranch(
    group: GoodsGroupDTO,
    allItems: List<Any>,
    itemGroups: List<Any>,
    storeItems: Map<Int, Double?>?,
    filterByStock: Boolean,
): Int = itemPickerCountInBranch(group, allItems, itemGroups, storeItems.orEmpty().mapKeys { it.key as Any? }, filterByStock)
