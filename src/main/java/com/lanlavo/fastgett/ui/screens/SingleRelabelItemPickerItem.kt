/*
 * Draws one row of the relabel item picker and builds the callbacks that copy a chosen item and
 * lot into shared form states. The row takes the item at the index, its sale price for the
 * object's price group, the lots to list under it and, if enabled, its stock, and passes these
 * with two remembered callbacks to ItemRowSurfaceNoSwipe. Picking the row sets quantity to "1".
 * When lots are supported and the item has stock, it also fills the five lot fields from the first
 * lot whose quantity exceeds 1e-9; otherwise it clears them. Picking a lot fills the fields from
 * that lot and resets quantity only if another item was selected.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.data.model.StoreDTO

/** One row of the relabel item picker list, followed by an inset divider. */
class SingleRelabelItemPickerItem(
    private val items: List<ItemDTO>,
    private val showAvailableQuantities: Boolean,
    private val storeItems: Map<Int, Double>,
    private val lotsSupported: Boolean,
    private val storeLotsByItem: Map<Int, List<StoreDTO>>,
    private val objectPriceGroup: Int,
    private val selectedItem: MutableState<ItemDTO?>,
    private val onlyAvailable: MutableState<Boolean>,
    private val showLots: MutableState<Boolean>,
    private val quantity: MutableState<String>,
    private val purchaseLot: MutableState<String>,
    private val purchaseExpiry: MutableState<String>,
    private val purchaseProduction: MutableState<String>,
    private val purchaseSerial: MutableState<String>,
    private val purchaseLocation: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this throws.
        val item = items[index]
        val salePrice = catalogSalePrice(objectPriceGroup, item)
        // Compared by id, so another instance of the same item still counts as selected.
        val isSelected = selectedItem.value?.id == item.id
        // Reads both toggle states during composition, so flipping either recomposes the row with
        // the new lot list; with onlyAvailable on, lots with a null quantity or one of at most
        // 1e-9 are dropped.
        val lotsVisible = visibleLotsForItem(
            lotsSupported = lotsSupported,
            byItem = storeLotsByItem,
            onlyAvailable = onlyAvailable,
            showAvailableLots = showLots,
            itemId = item.id
        )
        // An item missing from storeItems gets 0.0 stock; null is passed when available quantities
        // are off.
        val available = if (showAvailableQuantities) (storeItems[item.id] ?: 0.0) else null
        // Rebuilt only when a key changes; the state holders are not keys, so the lambda keeps
        // writing to the holders captured on its first build.
        val onSelect = remember(lotsSupported, storeItems, storeLotsByItem, item) {
            itemSelectAction(
                item = item,
                selectedItem = selectedItem,
                quantity = quantity,
                purchaseLot = purchaseLot,
                purchaseExpiry = purchaseExpiry,
                purchaseProduction = purchaseProduction,
                purchaseSerial = purchaseSerial,
                purchaseLocation = purchaseLocation,
                lotsSupported = lotsSupported,
                storeItems = storeItems,
                storeLotsByItem = storeLotsByItem
            )
        }
        // Keyed on item alone, since the lot action reads no stock maps.
        val onLotClick = remember(item) {
            itemLotSelectAction(
                item = item,
                selectedItem = selectedItem,
                quantity = quantity,
                purchaseLot = purchaseLot,
                purchaseExpiry = purchaseExpiry,
                purchaseProduction = purchaseProduction,
                purchaseSerial = purchaseSerial,
                purchaseLocation = purchaseLocation
            )
        }
        ItemRowSurfaceNoSwipe(
            item,
            isSelected,
            false,
            null,
            lotsVisible,
            available,
            salePrice,
            onSelect,
            onLotClick
        )
        // Inset 16dp from the start edge and drawn after every row, the last one included.
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp)
        )
    }
}

/** Продажната цена на стоката по ценовата група на обекта (1–10); без цена в групата: цена 1. */
internal fun catalogSalePrice(priceGroup: Int, item: ItemDTO): Double? = when (priceGroup) {
    // Groups 2–10 pick their own price; a null price there, or any other group such as 1 or 0,
    // falls back to priceOut1, e.g. group 3 with priceOut3 null gives priceOut1.
    2 -> item.priceOut2; 3 -> item.priceOut3; 4 -> item.priceOut4; 5 -> item.priceOut5
    6 -> item.priceOut6; 7 -> item.priceOut7; 8 -> item.priceOut8; 9 -> item.priceOut9; 10 -> item.priceOut10
    else -> null
} ?: item.priceOut1

/** Партидите на стоката под реда: при показани партиди, само наличните при [onlyAvailable]. */
internal fun visibleLotsForItem(
    lotsSupported: Boolean,
    byItem: Map<Int, List<StoreDTO>>,
    onlyAvailable: MutableState<Boolean>,
    showAvailableLots: MutableState<Boolean>,
    itemId: Int,
): List<StoreDTO> =
    if (!lotsSupported || !showAvailableLots.value) emptyList()
    else byItem[itemId].orEmpty().filter { !onlyAvailable.value || (it.quantity ?: 0.0) > 1e-9 }

/**
 * Assigns values to fields by position, so callers must pass lot, expiry, production, serial and
 * location in that order; a null lot clears all five.
 */
private fun fillLotFields(lot: StoreDTO?, vararg fields: MutableState<String>) {
    // A lot named "NA" is written as an empty lot field.
    val values = listOf(lot?.lot?.takeIf { it != "NA" }, lot?.endDate, lot?.lotProductionDate, lot?.serialNumber, lot?.storageLocation)
    // At most five fields fit; a sixth would index past values and throw.
    fields.forEachIndexed { i, f -> f.value = values[i].orEmpty() }
}

/** Избор на стоката: количество 1 и полетата на първата налична партида (празни без партиди). */
internal fun itemSelectAction(
    item: ItemDTO,
    selectedItem: MutableState<ItemDTO?>,
    quantity: MutableState<String>,
    purchaseLot: MutableState<String>,
    purchaseExpiry: MutableState<String>,
    purchaseProduction: MutableState<String>,
    purchaseSerial: MutableState<String>,
    purchaseLocation: MutableState<String>,
    lotsSupported: Boolean,
    storeItems: Map<Int, Double>,
    storeLotsByItem: Map<Int, List<StoreDTO>>,
): () -> Unit = {
    selectedItem.value = item
    quantity.value = "1"
    val lot = if (lotsSupported && (storeItems[item.id] ?: 0.0) > 0.0) storeLotsByItem[item.id]?.firstOrNull { l -> (l.quantity ?: 0.0) > 1e-9 } else null
    fillLotFields(lot, purchaseLot, purchaseExpiry, purchaseProduction, purchaseSerial, purchaseLocation)
}

/** Избор на партида под реда: стоката се избира и полетата на партидата се попълват. */
internal fun itemLotSelectAction(
    item: ItemDTO,
    selectedItem: MutableState<ItemDTO?>,
    quantity: MutableState<String>,
    purchaseLot: MutableState<String>,
    purchaseExpiry: MutableState<String>,
    purchaseProduction: MutableState<String>,
    purchaseSerial: MutableState<String>,
    purchaseLocation: MutableState<String>,
): (StoreDTO) -> Unit = { lot ->
    if (selectedItem.value?.id != item.id) quantity.value = "1"
    selectedItem.value = item
    fillLotFields(lot, purchaseLot, purchaseExpiry, purchaseProduction, purchaseSerial, purchaseLocation)
}
