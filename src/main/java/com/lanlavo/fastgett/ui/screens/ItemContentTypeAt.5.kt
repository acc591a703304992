package com.lanlavo.fastgett.ui.screens

import com.lanlavo.fastgett.ui.viewmodel.StornoCreditSalePickUi

internal class ItemContentTypeAt(
    private val contentType: (StornoCreditSalePickUi) -> Any?,
    private val items: List<StornoCreditSalePickUi>,
) : (Int) -> Any? {
    /**
     * Maps a list position to its item's content type. The index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
