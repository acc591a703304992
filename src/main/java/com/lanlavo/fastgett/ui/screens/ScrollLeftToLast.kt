/*
 * Animates the left list to its last item.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.lazy.LazyListState

import kotlin.ranges.coerceAtLeast

suspend fun scrollLeftToLast(leftListState: LazyListState) {
    // With 0 items, the value -1 is raised to 0; with 5 items, the target is index 4.
    val lastIndex = (leftListState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
    leftListState.animateScrollToItem(lastIndex)
}
