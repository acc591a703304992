package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.util.BarcodeCatalogIndex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun prewarmBarcodeCatalogIndex(items: List<ItemDTO>) {
    // The built index is not kept here; the build runs on IO, off the caller's thread.
    withContext(Dispatchers.IO) {
        // Builds the barcode catalog index for these items ahead of use.
        BarcodeCatalogIndex.forItems(items)
    }
}
