package com.lanlavo.fastgett.ui.screens

import com.lanlavo.fastgett.ui.viewmodel.OrderRow

/**
 * Ключ строки для LazyColumn по индексу и строке.
 */
internal class OrderRowItemKey(
    private val key: (Int, OrderRow) -> Any,
    private val items: List<OrderRow>
) : (Int) -> Any {
    /**
     * The key comes from the caller's function applied to the row at index.
     */
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
