package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanlavo.fastgett.data.model.OperationDTO

private class ItemContent(
    private val items: List<Any?>
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        position: Int
    ) {
        with(scope) {
            // Every item must be an OperationDTO; another type or null makes this cast throw.
            val item = items[position] as OperationDTO
            val index = position
            // Rows are numbered from 1, so position 0 shows as 1.
            RowItem(index + 1, item)
        }

    }
}
