/*
 * Packages every input of a quick add into a no-argument function object that a list row can hold
 * as its click handler. The inputs are the tapped item and its price, flow flags, lot and discount
 * settings, lookup maps, the screen's MutableState holders, focus and keyboard handles, a
 * coroutine scope and the Context. The constructor fills the fields once, and invoke passes them
 * all by name to performQuickAdd, so no add logic lives here. Plain values such as the Boolean
 * flags, the maps and selectedRows are fixed at construction. The MutableState holders are shared
 * with the screen, so writes made through them reach the same state the UI reads.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.Context
import android.widget.EditText

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue

import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.data.model.StoreDTO
import com.lanlavo.fastgett.ui.viewmodel.OrderRow

import kotlinx.coroutines.CoroutineScope

// ─── Quick add ───────────────────────────────────────────────────────────────
internal class QuickAddAction(
    private val item: ItemDTO,
    private val itemPrice: Double,
    private val isPurchaseFlow: Boolean,
    private val lotPolicyMode: Int,
    private val relaxSaleStockListFilter: Boolean,
    private val isRevisionFlow: Boolean,
    private val isStornoCreditFlow: Boolean,
    private val selectedItem: MutableState<ItemDTO?>,
    private val price: MutableState<String>,
    private val quantity: MutableState<TextFieldValue>,
    private val lineDiscount: MutableState<TextFieldValue>,
    private val isManualLotPolicy: Boolean,
    private val lotsSupportedByConfig: Boolean,
    private val effectiveStoreLotsByItem: Map<Int, List<StoreDTO>>,
    private val selectedRows: List<OrderRow>,
    private val initialEditRow: OrderRow?,
    private val storeItems: Map<Int, Double>,
    private val maxLineDiscountPercent: Double,
    private val onItemSelected: (
        ItemDTO,
        Double,
        Double,
        Double,
        String,
        Int,
        String,
        String,
        String,
        Double,
        String,
        Double,
        Double,
        Double,
        Double,
    ) -> Unit,
    private val lotSelectionError: MutableState<String>,
    private val searchFilterLocked: MutableState<Boolean>,
    private val preserveSearchAfterNextAdd: MutableState<Boolean>,
    private val addedMessage: MutableState<String>,
    private val revisionWeightCountedTotal: MutableState<Double>,
    private val barcodeAmbiguousIds: MutableState<Set<Int>>,
    private val searchQuery: MutableState<String>,
    private val searchHardwareEditText: MutableState<EditText?>,
    private val scope: CoroutineScope,
    private val scannerMode: String,
    private val keyboardController: SoftwareKeyboardController?,
    private val searchFocusRequester: FocusRequester,
    private val searchKeyboardShowKey: MutableState<Int>,
    private val context: Context,
    private val searchKeyboardSuppressKey: MutableState<Int>,
    private val pendingProgrammaticFocus: MutableState<Boolean>,
    private val purchaseLot: MutableState<String>,
    private val purchaseExpiry: MutableState<TextFieldValue>,
    private val purchaseProduction: MutableState<TextFieldValue>,
    private val purchaseSerial: MutableState<String>,
    private val purchaseLocation: MutableState<String>,
    private val pendingRevisionNewLot: MutableState<RevisionNewLotDraft?>,
    private val salePriceText: MutableState<String>,
    private val salesMarkupText: MutableState<String>,
    private val tradeDiscountText: MutableState<String>,
    private val deliveryTotalText: MutableState<String>,
    private val deliveryListPrice: MutableState<Double>,
) : () -> Unit {
    // Takes no arguments because everything the add needs was captured when the object was built.
    // Each call runs performQuickAdd again with the same captured values, so any guard against a
    // double add has to come from the state that performQuickAdd reads and writes. Collections
    // such as selectedRows, storeItems and effectiveStoreLotsByItem are the ones handed in at
    // construction, so an instance only reflects changes that reach those same objects or the
    // shared MutableState holders.
    override fun invoke() {
        // Named arguments keep this long list matched to performQuickAdd's parameters whatever
        // their order. Every field keeps its own name except item and itemPrice, which go in as
        // quickItem and quickPrice. The onItemSelected callback, with its fifteen positional
        // parameters, is forwarded untouched, so the order in which its values arrive is decided
        // inside performQuickAdd, not here.
        performQuickAdd(
            isPurchaseFlow = isPurchaseFlow,
            lotPolicyMode = lotPolicyMode,
            relaxSaleStockListFilter = relaxSaleStockListFilter,
            isRevisionFlow = isRevisionFlow,
            isStornoCreditFlow = isStornoCreditFlow,
            selectedItem = selectedItem,
            price = price,
            quantity = quantity,
            lineDiscount = lineDiscount,
            isManualLotPolicy = isManualLotPolicy,
            lotsSupportedByConfig = lotsSupportedByConfig,
            effectiveStoreLotsByItem = effectiveStoreLotsByItem,
            selectedRows = selectedRows,
            initialEditRow = initialEditRow,
            storeItems = storeItems,
            maxLineDiscountPercent = maxLineDiscountPercent,
            onItemSelected = onItemSelected,
            lotSelectionError = lotSelectionError,
            searchFilterLocked = searchFilterLocked,
            preserveSearchAfterNextAdd = preserveSearchAfterNextAdd,
            addedMessage = addedMessage,
            revisionWeightCountedTotal = revisionWeightCountedTotal,
            barcodeAmbiguousIds = barcodeAmbiguousIds,
            searchQuery = searchQuery,
            searchHardwareEditText = searchHardwareEditText,
            scope = scope,
            scannerMode = scannerMode,
            keyboardController = keyboardController,
            searchFocusRequester = searchFocusRequester,
            searchKeyboardShowKey = searchKeyboardShowKey,
            context = context,
            searchKeyboardSuppressKey = searchKeyboardSuppressKey,
            pendingProgrammaticFocus = pendingProgrammaticFocus,
            purchaseLot = purchaseLot,
            purchaseExpiry = purchaseExpiry,
            purchaseProduction = purchaseProduction,
            purchaseSerial = purchaseSerial,
            purchaseLocation = purchaseLocation,
            pendingRevisionNewLot = pendingRevisionNewLot,
            salePriceText = salePriceText,
            salesMarkupText = salesMarkupText,
            tradeDiscountText = tradeDiscountText,
            deliveryTotalText = deliveryTotalText,
            deliveryListPrice = deliveryListPrice,
            quickItem = item,
            quickPrice = itemPrice,
        )
    }
}
