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

/** One row of the relabel item picker list, followed by an inset divider. */
class SingleRelabelItemPickerItem(
    private val items: List<ItemDTO>,
    private val showAvailableQuantities: Boolean,
    private val storeItems: Map<Long, Double>,
    private val lotsSupported: Boolean,
    private val storeLotsByItem: Map<Long, List<InventoryLotDTO>>,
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
    /**
     * Renders the row for items[index]; index must lie within items, or the lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val it = items[index]
        val salePrice = catalogSalePrice(objectPriceGroup, it)
        // Selection matches by id, so a different instance with the same id still shows as
        // selected; a null selection selects no row.
        val isSelected = selectedItem.value?.id == it.id
        val lotsVisible = visibleLotsForItem(
            lotsSupported = lotsSupported,
            byItem = storeLotsByItem,
            onlyAvailable = onlyAvailable,
            showAvailableLots = showLots,
            itemId = it.id
        )
        // An item missing from storeItems shows 0.0; null means no available quantity is shown.
        val available = if (showAvailableQuantities) (storeItems[it.id] ?: 0.0) else null
        // Keys are the plain values the action captures, so it is rebuilt when they change; the
        // MutableState holders are passed as they are.
        val onSelect = remember(lotsSupported, storeItems, storeLotsByItem, it) {
            itemSelectAction(
                it = it,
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
        // Keyed on the item only, since everything else it captures is a MutableState holder.
        val onChange = remember(it) {
            itemFieldChangeAction(
                it = it,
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
            it,
            isSelected,
            false,
            null,
            lotsVisible,
            available,
            salePrice,
            onSelect,
            onChange
        )
        // Each row is followed by its own divider, inset 16dp from the start.
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp)
        )
    }
}
