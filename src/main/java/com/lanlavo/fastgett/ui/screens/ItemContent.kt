/*
 * Builds a lazy-list item lambda that casts the entry at each position to OperationDTO and shows
 * it, numbered from one.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanlavo.fastgett.data.model.OperationDTO

internal fun itemContent(
    items: List<Any?>
): @Composable LazyItemScope.(Int) -> Unit = { position ->
            val item = items[position] as OperationDTO
            RowItem(position + 1, item)
}
