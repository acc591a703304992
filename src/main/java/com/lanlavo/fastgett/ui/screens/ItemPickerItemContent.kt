/*
 * Renders one row of an item picker lazy list and connects its click handlers to shared form
 * state. The class receives every flag, lookup map and MutableState the row needs. Its invoke runs
 * once per index and works out the row's price, whether the item is already in the list or
 * selected, its visible lots, stock and quick-add flag, then passes them to PickerCatalogItemRow.
 * The select handler writes the selected item, price, discount, quantity and lot error into the
 * shared states, and it submits straight through onItemSelected when no lot choice is needed. The
 * purchase handler only fills the form. Both handlers read and write the states when clicked, so
 * callers see each change through those same MutableState objects.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.data.model.StoreDTO
import com.lanlavo.fastgett.ui.viewmodel.OrderRow
import com.lanlavo.fastgett.util.StoreQuantityRules

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Implements the composable (LazyItemScope, Int) -> Unit function type, so an instance can serve
 * as a lazy list's per-index item content. items must hold an ItemDTO at every index that gets
 * rendered.
 */
class ItemPickerItemContent(
    private val items: List<Any?>,
    private val selectedRows: List<OrderRow>,
    private val itemMarkers: Map<Any?, Int>,
    private val enableFavoriteItemSwipe: Boolean,
    private val isPurchaseFlow: Boolean,
    private val isStornoCreditFlow: Boolean,
    private val effectiveStoreLotsByItem: Map<Any?, List<StoreDTO>>,
    private val isLabelsFlow: Boolean,
    private val lotsSupportedByConfig: Boolean,
    private val storeLotsByItem: Map<Any?, List<StoreDTO>>,
    private val isManualLotPolicy: Boolean,
    private val showAvailableQuantities: Boolean,
    private val listStockItems: Map<Any?, Double>,
    private val quickAddEnabled: Boolean,
    private val lotPolicyMode: Int,
    private val selectedItem: MutableState<ItemDTO?>,
    private val initialEditRow: OrderRow?,
    private val isRevisionFlow: Boolean,
    private val relaxSaleStockListFilter: Boolean,
    private val storeItems: Map<Any?, Any?>,
    private val maxLineDiscountPercent: Double,
    private val onItemSelected: (Any?, Any?, Any?, Any?, Any?, Any?, Any?, Any?, Any?, Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val scope: CoroutineScope,
    private val scannerMode: String,
    private val keyboardController: SoftwareKeyboardController?,
    private val context: Context,
    private val onAddFavorite: (ItemDTO, (String) -> Unit) -> Unit,
    private val showSalePriceFields: Boolean,
    private val objectPriceGroup: Int,
    private val hidePurchaseTradeAndSumFields: Boolean,
    private val effectivePriceGroup: Int,
    private val lastPrices: Map<Any?, Double>,
    private val onlyAvailable: MutableState<Boolean>,
    private val showLots: MutableState<Boolean>,
    private val price: MutableState<String>,
    private val quantity: MutableState<String>,
    private val lineDiscount: MutableState<String>,
    private val lotSelectionError: MutableState<String?>,
    private val searchFilterLocked: MutableState<Boolean>,
    private val preserveSearchAfterNextAdd: MutableState<Boolean>,
    private val addedMessage: MutableState<String?>,
    private val revisionWeightCountedTotal: MutableState<Double>,
    private val barcodeAmbiguousIds: MutableState<Set<Any?>>,
    private val searchQuery: MutableState<String>,
    private val searchHardwareEditText: MutableState<String>,
    private val searchFocusRequester: FocusRequester,
    private val searchKeyboardShowKey: MutableState<Int>,
    private val searchKeyboardSuppressKey: MutableState<Int>,
    private val pendingProgrammaticFocus: MutableState<Boolean>,
    private val purchaseLot: MutableState<String>,
    private val purchaseExpiry: MutableState<String>,
    private val purchaseProduction: MutableState<String>,
    private val purchaseSerial: MutableState<String>,
    private val purchaseLocation: MutableState<String>,
    private val pendingRevisionNewLot: MutableState<String?>,
    private val salePriceText: MutableState<String>,
    private val salesMarkupText: MutableState<String>,
    private val tradeDiscountText: MutableState<String>,
    private val deliveryTotalText: MutableState<String>,
    private val deliveryListPrice: MutableState<String>,
    private val descriptionPanelItem: MutableState<ItemDTO?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Unchecked cast: a non-ItemDTO entry at this index throws ClassCastException during
        // composition.
        val item = items[index] as ItemDTO
        val priceToShow = unitPriceForDocument(
            isPurchaseFlow = isPurchaseFlow,
            hidePurchaseTradeAndSumFields = hidePurchaseTradeAndSumFields,
            priceGroup = effectivePriceGroup,
            lastPricesByItem = lastPrices,
            item = item
        )
        // Matches on id, so a row already added is marked even when the selected rows hold a
        // different ItemDTO instance.
        val isInList = selectedRows.any { it.item.id == item.id }
        // isSelected compares ids with the current selection, while hasSelection is true for any
        // selected item, including a different one.
        val isSelected = selectedItem.value?.id == item.id
        val hasSelection = selectedItem.value != null
        val markerNumber = itemMarkers[item.id]
        // Branch order matters: purchase is checked before storno-credit and labels, so a purchase
        // flow shows no lots even if another flag is also set. Manual lot policy and every other
        // case also show none.
        val lotsToShow = when {
            isPurchaseFlow -> emptyList()
            isStornoCreditFlow -> effectiveStoreLotsByItem[item.id] ?: emptyList()
            isLabelsFlow -> {
                // Lots are listed only when available stock is shown with lots enabled
                val showLotsForAvailability =
                    onlyAvailable.value && showLots.value && lotsSupportedByConfig
                // A lot with a null quantity is tested as 0.0, and only lots that pass
                // StoreQuantityRules.isMeaningful are kept.
                if (showLotsForAvailability) {
                    val allLots = storeLotsByItem[item.id] ?: emptyList()
                    allLots.filter { StoreQuantityRules.isMeaningful(it.quantity ?: 0.0) }
                } else emptyList()
            }
            isManualLotPolicy -> emptyList()
            else -> emptyList()
        }
        // Null means quantities are hidden, while 0.0 means they are shown but the item has no
        // entry in listStockItems.
        val availableQuantity = if (showAvailableQuantities) (listStockItems[item.id] ?: 0.0) else null
        // The && short-circuits, so isQuickAddActiveForItem is not called when quick add is off.
        val showQuickAddForItem = quickAddEnabled && isQuickAddActiveForItem(
            isPurchaseFlow = isPurchaseFlow,
            lotPolicyMode = lotPolicyMode,
            relaxSaleStockListFilter = relaxSaleStockListFilter,
            isRevisionFlow = isRevisionFlow,
            isStornoCreditFlow = isStornoCreditFlow,
            isManualLotPolicy = isManualLotPolicy,
            lotsSupportedByConfig = lotsSupportedByConfig,
            effectiveStoreLotsByItem = effectiveStoreLotsByItem,
            selectedRows = selectedRows,
            initialEditRow = initialEditRow,
            storeItems = storeItems,
            item = item
        )
        PickerCatalogItemRow(
            item = item,
            isSelected = isSelected,
            hasSelection = hasSelection,
            isInList = isInList,
            markerNumber = markerNumber,
            enableFavoriteItemSwipe = enableFavoriteItemSwipe,
            lotsToShow = lotsToShow,
            availableQuantity = availableQuantity,
            priceToShow = priceToShow,
            quickAddEnabled = quickAddEnabled,
            showQuickAddForItem = showQuickAddForItem,
            onSelect = remember(
            isPurchaseFlow, lotPolicyMode, selectedItem, isManualLotPolicy, isStornoCreditFlow, lotsSupportedByConfig,
            effectiveStoreLotsByItem, selectedRows, initialEditRow, isRevisionFlow, relaxSaleStockListFilter, storeItems,
            maxLineDiscountPercent, onItemSelected, this@ItemPickerItemContent.scope, scannerMode, keyboardController, context,
            item, priceToShow
        ) {
            // The remember keys include the selectedItem state object, not its value, so the
            // lambda is reused across selection changes and reads selectedItem.value at click
            // time. Price, quantity and the other written states are reached the same way.
            onSelect@{
                if (isPurchaseFlow) {
                    // A purchase edit counts as lot-bearing only when lots are supported and the
                    // row being edited has at least one of lot, expiry date, production date or
                    // serial.
                    val canEditPurchaseRow =
                        lotsSupportedByConfig &&
                            initialEditRow != null &&
                            (
                                initialEditRow.lot != null ||
                                    initialEditRow.expiryDate != null ||
                                    initialEditRow.productionDate != null ||
                                    initialEditRow.serial != null
                                )
                    // Purchase clicks toggle. When any item is already selected and there is no
                    // lot-bearing edit row, the click clears the selection and form fields and
                    // stops here. Example: with item A selected, tapping item B leaves nothing
                    // selected and B not chosen.
                    if (selectedItem.value != null && !canEditPurchaseRow) {
                        selectedItem.value = null
                        price.value = ""
                        quantity.value = ""
                        lineDiscount.value = ""
                        lotSelectionError.value = null
                        return@onSelect
                    }
                }
                // The price is the string form of priceToShow. The discount comes from
                // normalizeDiscountForInput applied to the edit row's percent, or to null when not
                // editing, together with maxLineDiscountPercent.
                selectedItem.value = item
                price.value = priceToShow.toString()
                lineDiscount.value = normalizeDiscountForInput(initialEditRow?.discountPercent, maxLineDiscountPercent).fmtWeight()
                lotSelectionError.value = null
                // Three paths decide whether the click submits. The first two paths are no lot
                // policy without the relaxed stock filter, and lots unsupported by config. Both
                // submit at once with quantity "1" when canSubmitWithoutLotSelection allows it,
                // and otherwise set an error and clear the quantity.
                if (lotPolicyMode == DocConfig.LOT_POLICY_NONE && !relaxSaleStockListFilter) {
                    if (canSubmitWithoutLotSelection(lotPolicyMode, item.id, storeItems)) {
                        quantity.value = "1"
                        // Direct submission passes the item, the price and quantity "1", with
                        // every other argument null or 0.0.
                        onItemSelected(item, priceToShow, "1", null, null, null, null, null, 0.0, null, null, null, null, 0.0, null)
                    } else {
                        lotSelectionError.value = "Для этого товара отсутствует номер серии в БД"
                        quantity.value = ""
                    }
                } else if (!lotsSupportedByConfig) {
                    // Gives the same outcome as the branch above, reached when a lot policy is set
                    // or the stock filter is relaxed but config has no lot support.
                    if (canSubmitWithoutLotSelection(lotPolicyMode, item.id, storeItems)) {
                        quantity.value = "1"
                        onItemSelected(item, priceToShow, "1", null, null, null, null, null, 0.0, null, null, null, null, 0.0, null)
                    } else {
                        lotSelectionError.value = "Для этого товара отсутствует номер серии в БД"
                        quantity.value = ""
                    }
                } else {
                    // With lots supported, the lot count decides. Zero lots fall back to the
                    // no-lot check with a flow-specific error, more than one stores the
                    // NEED_LOT_DIALOG marker instead of a message, and exactly one only clears the
                    // quantity without submitting.
                    val itemLots = effectiveStoreLotsByItem[item.id].orEmpty()
                    if (itemLots.isEmpty()) {
                        if (canSubmitWithoutLotSelection(lotPolicyMode, item.id, storeItems)) {
                            quantity.value = "1"
                            onItemSelected(item, priceToShow, "1", null, null, null, null, null, 0.0, null, null, null, null, 0.0, null)
                        } else {
                            // The storno-credit flow gets a different message from other flows.
                            lotSelectionError.value = if (isStornoCreditFlow) "Нет доступного расхода" else "Нет доступных серий"
                            quantity.value = ""
                        }
                    } else if (itemLots.size > 1) {
                        lotSelectionError.value = "NEED_LOT_DIALOG"
                        quantity.value = ""
                    } else {
                        quantity.value = ""
                    }
                }
                // Scanner feedback runs only when scannerMode is not "OFF" and the item's barcode
                // is non-blank after trimming. It follows every branch above, including those that
                // set an error, but not the purchase toggle that returned early.
                val code = item.barcode?.trim().orEmpty()
                val isScannerInput = scannerMode != "OFF" && code.isNotBlank()
                if (isScannerInput) {
                    // Runs on Main.immediate, then waits 20 ms before hiding the keyboard and
                    // showing the toast. A null keyboardController only skips the hide.
                    this@ItemPickerItemContent.scope.launch(Dispatchers.Main.immediate) {
                        delay(20)
                        keyboardController?.hide()
                        android.widget.Toast.makeText(context, "Товар добавлен в форму: ${item.name}", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            }
        },
        onAddFavorite = remember(onAddFavorite, item) { { onAddFavorite(item) { message -> addedMessage.value = message } } },
        onDescription = remember(item) { { descriptionPanelItem.value = item } },
        onPurchase = remember(
        isPurchaseFlow, isRevisionFlow, isStornoCreditFlow, initialEditRow, item, selectedItem, priceToShow,
        lotsSupportedByConfig, effectiveStoreLotsByItem,
        showSalePriceFields, objectPriceGroup
    ) {
        {
            // Opens the entry form for this item without submitting it
            selectedItem.value = item
            price.value = priceToShow.toString()
            quantity.value = ""
            lineDiscount.value = ""
            // Only in a plain purchase flow, not revision or storno-credit, are lot, expiry,
            // production and serial prefilled from the edit row, empty when not editing. Sale
            // price and markup are cleared only when those fields are shown.
            if (isPurchaseFlow && !isRevisionFlow && !isStornoCreditFlow) {
                purchaseLot.value = initialEditRow?.lot.orEmpty()
                purchaseExpiry.value = initialEditRow?.expiryDate.orEmpty()
                purchaseProduction.value = initialEditRow?.productionDate.orEmpty()
                purchaseSerial.value = initialEditRow?.serial.orEmpty()
                purchaseLocation.value = ""
                tradeDiscountText.value = ""
                deliveryTotalText.value = ""
                if (showSalePriceFields) {
                    salePriceText.value = ""
                    salesMarkupText.value = ""
                }
            }
        }
    }
    )
    }
}
