/*
 * Animates the left list back to its first item.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollLeftToTop(leftListState: LazyListState) {
    leftListState.animateScrollToItem(0)
}
