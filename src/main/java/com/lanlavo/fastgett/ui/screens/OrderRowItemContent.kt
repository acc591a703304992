/*
 * Renders one row of the order lines list from its index. It reads the row and the shared UI
 * state, works out a delivery tick, a discount cap and several document-type flags, and builds the
 * row's callbacks. Then it passes all of them to NewOrderRowCard. When selected-row search is on,
 * each row's BringIntoViewRequester is attached to its modifier. A registrar built from that
 * requester, the shared requester map and the index also runs as a SideEffect after each
 * composition.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.lanlavo.fastgett.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastgett.ui.viewmodel.OrderRow
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel

/**
 * Implements the composable (LazyItemScope, Int) function type, so an instance can serve as list
 * item content. The scope argument is never used.
 */
internal class OrderRowItemContent(
    private val items: List<OrderRow>,
    private val deliveredQtyByGoodId: Map<Int, Double>,
    private val enableSelectedRowsSearch: Boolean,
    private val selectedRowBringIntoView: SnapshotStateMap<Int, BringIntoViewRequester>,
    private val state: State<NewOrderUiState>,
    private val isTransferDoc: Boolean,
    private val isRevisionDoc: Boolean,
    private val isLabelsDoc: Boolean,
    private val revisionObligationUsesSalePrice: Boolean,
    private val isPurchaseDoc: Boolean,
    private val stornoLotsFlow: Boolean,
    private val isSaleDoc: Boolean,
    private val isPosDoc: Boolean,
    private val isWriteOffDoc: Boolean,
    private val viewModel: OrdersViewModel,
    private val pickerInitialItemIdState: MutableState<Int?>,
    private val replaceRowIndexAfterPickerState: MutableState<Int?>,
    private val showItemPickerState: MutableState<Boolean>,
    private val editRowIndexState: MutableState<Int?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so callers must pass an index below items.size.
        val row = items[index]
        // Группа строки привязана к id товара и позиции
        key(row.item.id, index) {
            // Calls deliveryQtyTickForGood only when comparison quantities exist. With an empty
            // comparison map, every row shows DeliveryQtyTick.None.
            val tick: DeliveryQtyTick = if (state.value.requestComparisonQtyByGoodId.isNotEmpty()) {
                deliveryQtyTickForGood(
                    row.item.id,
                    deliveredQtyByGoodId,
                    state.value.requestComparisonQtyByGoodId
                )
            } else {
                DeliveryQtyTick.None
            }
            // Remembered inside the key group, so a change of item id or index gives the row a
            // fresh requester.
            val requester = remember { BringIntoViewRequester() }
            if (enableSelectedRowsSearch) {
                // Rebuilt only when the map, the index or the requester changes. Otherwise the
                // same registrar instance is handed to SideEffect on every recomposition.
                val registerRequester = remember(selectedRowBringIntoView, index, requester) {
                    RowBringIntoViewRegistrar(selectedRowBringIntoView, index, requester)
                }
                SideEffect(registerRequester)
            }
            // With search off, the requester is never attached to any node.
            val modifier = if (enableSelectedRowsSearch) {
                Modifier.bringIntoViewRequester(requester)
            } else {
                Modifier
            }
            Box(modifier, contentAlignment = Alignment.TopStart) {
                // Shown numbers start at one: index 0 is row 1.
                val rowNumber = index + 1
                val documentDiscountPercent = state.value.documentDiscountPercent
                // Users with free price rights get a 100.0 cap; everyone else gets
                // maxDiscountPercent from state.
                val maxDiscount = if (OrdersViewModel.hasFreePriceRights(state.value.currentUserLevel)) {
                    100.0
                } else {
                    state.value.maxDiscountPercent
                }
                val isTransferRevisionOrLabelsDoc = isTransferDoc || isRevisionDoc || isLabelsDoc
                val canEditSalePrice = state.value.allowEditSalePrice && !isLabelsDoc
                val showCostPrices = state.value.showCostPrices
                val glyph = revisionLineGlyph(row, isRevisionDoc)
                // Lots need a workMode other than 0 or 1 and one of the listed document kinds. For
                // example, workMode 2 on a purchase doc enables them, while workMode 1 disables
                // them for any document.
                val lotsEnabled = state.value.workMode != 0 && state.value.workMode != 1 && (isPurchaseDoc || isRevisionDoc || stornoLotsFlow || isLabelsDoc)
                val isTradeDoc = isSaleDoc || isPosDoc || isPurchaseDoc || isWriteOffDoc
                // Keyed only on viewModel and index, so the handler survives row content changes.
                val onChange = remember(viewModel, index) {
                    OrderRowChangeHandler(viewModel, index)
                }
                // Recreated whenever the row, the index or any listed flag or state holder
                // changes.
                val onOpenPicker = remember(isPurchaseDoc, pickerInitialItemIdState, row, replaceRowIndexAfterPickerState, index, showItemPickerState, stornoLotsFlow, isRevisionDoc, isLabelsDoc, state) {
                    RowSelectionAction(row, index, isPurchaseDoc, stornoLotsFlow, isRevisionDoc, isLabelsDoc, pickerInitialItemIdState, replaceRowIndexAfterPickerState, showItemPickerState, editRowIndexState, state)
                }
                val onRemove = remember(viewModel, index) {
                    RowRemovalAction(viewModel, index)
                }
                // Arguments are positional, so their order must match NewOrderRowCard's parameter
                // order.
                NewOrderRowCard(
                    rowNumber,
                    row,
                    documentDiscountPercent,
                    maxDiscount,
                    isTransferRevisionOrLabelsDoc,
                    canEditSalePrice,
                    showCostPrices,
                    tick,
                    glyph,
                    isRevisionDoc,
                    revisionObligationUsesSalePrice,
                    lotsEnabled,
                    isTradeDoc,
                    stornoLotsFlow,
                    onChange,
                    onOpenPicker,
                    onRemove
                )
            }
        }
    }
}
