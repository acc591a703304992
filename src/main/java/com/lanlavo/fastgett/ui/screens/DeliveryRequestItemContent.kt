/*
 * Draws one row of a lazy list of delivery-request documents. It takes the document at the row
 * index, reads comparison quantities, sort mode and reference-quantity visibility from shared
 * state, and passes them with a remembered line-edit callback to DeliveryRequestDocumentCard.
 * Reading the State values inside the row ties its recomposition to changes in that state. For
 * storno credit documents the callback adds a line straight from the item; otherwise it opens the
 * item picker by writing three MutableStates shared with the caller.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.ui.viewmodel.DeliveryRequestDocUi
import com.lanlavo.fastgett.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastgett.util.ReferenceLineSortPreferences

/**
 * A function object with the shape of a lazy items content lambda. Every input is fixed at
 * construction, while the MutableState holders are shared with whoever created them.
 */
class DeliveryRequestItemContent(
    private val items: List<DeliveryRequestDocUi>,
    private val deliveredQtyByGoodId: Map<Int, Double>,
    private val itemsById: Map<Int, ItemDTO>,
    private val isTransferDoc: Boolean,
    private val refQtyLineLabel: String,
    private val isStornoCreditDoc: Boolean,
    private val viewModel: OrdersViewModel,
    private val context: Context,
    private val stornoLotsFlow: Boolean,
    private val pickerInitialItemIdDelegate: MutableState<Int?>,
    private val replaceRowIndexAfterPickerDelegate: MutableState<Int?>,
    private val showItemPickerDelegate: MutableState<Boolean>,
    private val isPurchaseDoc: Boolean,
    private val stateDelegate: State<NewOrderUiState>,
    private val referenceLineSortModeDelegate: MutableState<ReferenceLineSortPreferences.Mode>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Where the caller left the change status of scope or index open, asks the composer and
        // adds the answer, so the skip test below sees both.
        var dirty = changed
        if (dirty and 6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if (dirty and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The body runs when something relevant changed or skipping is not allowed; otherwise the
        // else branch reuses the earlier output.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // There is no bounds check here: index must lie within items, or this throws.
            val doc = items[index]
            composer.startReplaceGroup(-1600025320)
            sourceInformation(composer, "CN(doc)*3730@173175L4945,3718@172429L5717:OrderDocumentScreen.kt#qgk3yh")
            val requestComparisonQtyByGoodId = stateDelegate.value.requestComparisonQtyByGoodId
            val orderedDetailSortMode = referenceLineSortModeDelegate.value
            // For a transfer document, reference quantities show once a destination location is
            // set; for other documents, once a partner is selected.
            val showRefQty = if (isTransferDoc) stateDelegate.value.transferDestinationLocation != null else stateDelegate.value.selectedPartner != null
            sourceInformationMarkerStart(composer, -1021421945, "CC(remember):OrderDocumentScreen.kt#9igjgp")
            // Uses the non-short-circuit or so every changed check runs on each pass; only inputs
            // that the callback captures are compared.
            val invalid = composer.changed(isStornoCreditDoc) or
                composer.changedInstance(viewModel) or
                composer.changedInstance(context) or
                composer.changed(stornoLotsFlow) or
                composer.changed(pickerInitialItemIdDelegate) or
                composer.changed(replaceRowIndexAfterPickerDelegate) or
                composer.changed(showItemPickerDelegate) or
                composer.changed(isPurchaseDoc) or
                composer.changed(isTransferDoc) or
                composer.changed(stateDelegate) or
                composer.changedInstance(itemsById)
            var cached = composer.rememberedValue()
            // Composer.Empty means nothing is remembered yet, as on the first pass.
            if (invalid || cached == Composer.Empty) {
                cached = fun(line: DocumentLineEntity) {
                    if (isStornoCreditDoc) {
                        // On the storno credit path, a good with no entry in itemsById adds
                        // nothing.
                        val itemForPicker = itemsById[line.goodId]
                        if (itemForPicker == null) {
                            return
                        }
                        viewModel.addLineFromItem(itemForPicker, context, stornoLotsFlow)
                        return
                    }
                    // Preselects the line's good and records which row the picked item replaces
                    // before the picker is shown.
                    pickerInitialItemIdDelegate.value = line.goodId
                    replaceRowIndexAfterPickerDelegate.value = line.lineIndex
                    showItemPickerDelegate.value = true
                }
                composer.updateRememberedValue(cached)
            }
            // The remembered slot holds the lambda stored above.
            @Suppress("UNCHECKED_CAST")
            val onEditFreeTextInPicker = cached as (DocumentLineEntity) -> Unit
            sourceInformationMarkerEnd(composer)
            DeliveryRequestDocumentCard(
                doc,
                deliveredQtyByGoodId,
                requestComparisonQtyByGoodId,
                itemsById,
                orderedDetailSortMode,
                showRefQty,
                refQtyLineLabel,
                onEditFreeTextInPicker,
                composer,
                0,
            )
            // Closes the replace group opened before the document was read.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing relevant changed, so the row keeps its previous content.
            composer.skipToGroupEnd()
        }
    }
}
