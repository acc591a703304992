package com.lanlavo.fastgett.ui.screens

import com.lanlavo.fastgett.ui.viewmodel.StornoCreditSalePickUi

internal class ItemKeyAt(
    private val key: (StornoCreditSalePickUi) -> Any,
    private val items: List<StornoCreditSalePickUi>,
) : (Int) -> Any {
    /**
     * Maps a list position to its item's key. The index must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
