package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.util.GoodsVisibilityFilter

/**
 * Locates catalogue items matching a barcode and passes them to [onResult].
 *
 * Search order:
 *  1. Items already held in memory.
 *  2. If no items are loaded yet, a server-side `getItems` lookup by the barcode.
 *
 * Server results drop deleted items, duplicates by id and items in hidden goods groups.
 * Any failure yields an empty list.
 */
internal suspend fun OrdersViewModel.runFindItemsByBarcode(
    barcode: String,
    onResult: (List<ItemDTO>) -> Unit
) {
    try {
        // Strip line breaks and surrounding whitespace left by the scanner.
        val cleanedBarcode = barcode
            .replace("\r", "")
            .replace("\n", "")
            .trim()
        // A barcode made only of whitespace or line breaks never reaches the memory or server
        // lookup.
        if (cleanedBarcode.isEmpty()) {
            onResult(emptyList())
            return
        }

        // Try the already-loaded items first.
        val localInventory = findItemsInMemoryByBarcode(cleanedBarcode)
        if (localInventory.isNotEmpty()) {
            onResult(localInventory)
            return
        }

        // Only an empty loaded list triggers the server lookup. Once items are loaded, a miss here
        // is final.
        if (_newOrderState.value.items.isNotEmpty()) {
            // Items are loaded and none matched; skip the server lookup.
            onResult(emptyList())
            return
        }

        val resp = api.getItems(
            barcode = cleanedBarcode
        )
        // Filter out deleted records, duplicates and things in the hidden goods groups.
        val hiddenIds = GoodsVisibilityFilter.hiddenGoodsGroupIds(_newOrderState.value.itemGroups)
        onResult(
            if (resp.isSuccessful) {
                // Items with a null groupId are kept. Only a non-null id found in hiddenIds drops
                // an item.
                resp.body()
                    ?.filter { !it.deleted }
                    ?.distinctBy { it.id }
                    ?.filter { dto -> dto.groupId?.let { it !in hiddenIds } != false }
                ?: emptyList()
            } else emptyList()
        )
    } catch (e: Exception) {
        // Network and parsing errors report an empty list instead of propagating.
        onResult(emptyList())
    }
}
