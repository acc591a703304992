/*
 * Builds the editing panel for one picked item and the input handlers behind its fields. The panel
 * composable derives flow flags and price and discount state from the host, then keeps a per-lot
 * map of quantity texts keyed by lotInputKeys. One effect prefills that map or the general
 * quantity field from the row being edited, and another moves focus to the quantity field. On
 * every recomposition the panel publishes a submit lambda and an enabled flag through
 * host.setStickySubmit, then draws a Card with ItemPickerSelectedItemPanelContent. The private
 * host extensions check typed input with acceptQtyInput, beeping on rejection, or open a keypad
 * session on focus and pass null to close it on blur.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Scanner
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.data.model.StoreDTO
import com.lanlavo.fastgett.ui.components.applyQtyKeypadChar
import com.lanlavo.fastgett.ui.components.backspaceQtyKeypad
import com.lanlavo.fastgett.util.StoreQuantityRules
import com.lanlavo.fastgett.util.acceptQtyInput
import com.lanlavo.fastgett.util.parseQtyExpression
import com.lanlavo.fastgett.util.playScanErrorBeep
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

/**
 * Everything is read from host on each recomposition. Only lotInputKeys, selectedItemLotQtyByKey
 * and lotQtyByKey are remembered, and only under their listed keys.
 */
@Composable
internal fun BoxScope.ItemPickerSelectedItemPanel(
    item: ItemDTO,
    host: ItemPickerSelectedItemPanelHost,
    panelMaxHeight: Dp,
    bottomBarInset: Dp,
){
    val context = LocalContext.current
    val parsedPriceForPanel = host.price.toDoubleOrNull()
    val unitPriceOutPanel = host.unitPriceForDocument(item)
    // This is true only outside purchases, with cost prices shown and both prices known. For
    // example, price text "4.50" with item.priceIn 5.0 gives 4.5 < 5.0, so the flag is true.
    val documentPriceBelowCost =
        !host.isPurchaseFlow &&
            host.showCostPrices &&
            parsedPriceForPanel != null &&
            item.priceIn != null &&
            parsedPriceForPanel < item.priceIn
    val showManualLotQtyRows =
        host.isManualLotPolicy && !host.isPurchaseFlow
    // Lots are listed only under the manual lot policy outside purchases. In every other case the
    // list is empty, and that empty list feeds stornoWithoutLotSelected.
    val lotsForItemPanel: List<StoreDTO> =
        if (!showManualLotQtyRows) emptyList() else
            storeLotsOrderedFifo(host.storeLotsByItem[item.id].orEmpty())
    val stornoWithoutLotSelected =
        host.isStornoCreditFlow && host.lotsSupportedByConfig && lotsForItemPanel.isEmpty()
    // This evaluates to false for any flow that is neither a purchase nor single relabel printing.
    val showLotQtyBlocks =
        when {
            host.isPurchaseFlow -> host.lotsSupportedByConfig || host.lotLabelPrintMode
            host.singleRelabelPrintMode -> host.lotsSupportedByConfig
            else -> false
        }
    val initialEditForItemPanel = host.initialEditRow?.takeIf { it.item.id == item.id }
    // This holds for a revision edit whose row has no system quantity, meaning the row was not
    // taken from stock.
    val isRevisionNewLotEdit =
        host.isRevisionFlow &&
            host.isManualLotPolicy &&
            initialEditForItemPanel != null &&
            initialEditForItemPanel.revisionSystemQty == null
    val pendingNewLotThisItem =
        host.isRevisionFlow &&
            host.pendingRevisionNewLot?.itemId == item.id
    val priceAsUnitPanel =
        initialEditForItemPanel?.basePriceOut ?: unitPriceOutPanel
    // An unparseable price falls back to the unit price, so the difference is 0 and the flag is
    // false. Differences up to 1e-4 are ignored: 2.00005 against 2.0 is not treated as different.
    val priceDiffersFromUnitPanel =
        abs((parsedPriceForPanel ?: priceAsUnitPanel) - priceAsUnitPanel) > 1e-4
    val discountPercentPanel = if (host.discountFieldsEnabled) host.documentDiscountPercent else null
    val lineDiscountEntered = host.lineDiscount.text.toDoubleOrNull()?.let { it > 0.0 } == true
    // Prices are locked when trade fields are hidden and the production cost is read-only. Outside
    // purchases they are also locked when price editing is not allowed or a line discount above 0
    // is entered. For example, a sale with discount "5" locks the price.
    val priceFieldsEditable =
        !(host.hidePurchaseTradeAndSumFields && host.productionCostReadOnly) &&
            !(!host.isPurchaseFlow && (!host.canEditPrice || lineDiscountEntered))
    // Discount fields work only while the price still equals the unit price, so a manually changed
    // price disables them.
    val discountFieldsActive = host.discountFieldsEnabled && !priceDiffersFromUnitPanel
    val lineDiscountPanel =
        if (host.discountFieldsEnabled) host.lineDiscount.text.toDoubleOrNull() ?: 0.0 else 0.0
    // One input key per lot row; the index keeps keys unique when lots look alike.
    val lotInputKeys =
        remember(item.id, lotsForItemPanel) {
            // The same lot row always yields the same key while the list is unchanged. Note that a
            // null lotId is written as 0 here, but is read as 1 when the edited row is matched
            // below.
            lotsForItemPanel.mapIndexed { index, lot ->
                "${lot.lotId ?: 0}|${lot.lot.orEmpty()}|${StoreQuantityRules.priceKey(lot.price)}|${lot.endDate.orEmpty()}|${lot.serialNumber.orEmpty()}|$index"
            }
        }
    val notPurchaseFlow = !host.isPurchaseFlow
    // Quantities of this item already taken by other selected rows, grouped by lot identity.
    val selectedItemLotQtyByKey: Map<String, Double> =
        remember(notPurchaseFlow, host.selectedRows, item.id, host.initialEditRow, host.isRevisionFlow) {
            // This map is empty in purchases. Identity comparison (!==) leaves out the row being
            // edited, so its own quantity is not counted as taken.
            if (!notPurchaseFlow) emptyMap()
            else {
                host.selectedRows
                    .asSequence()
                    .filter { it.item.id == item.id }
                    .filter {
                        host.initialEditRow == null ||
                            it !== host.initialEditRow
                    }
                    .groupBy { StoreQuantityRules.storeLotIdentityKey(it.lotId, it.lot, it.priceIn) }
                    .mapValues { (_, rows) -> rows.sumOf { row -> row.quantity } }
            }
        }
    // This starts with a blank text for every lot key. It is rebuilt, and so cleared, whenever the
    // item or its lot list changes.
    val lotQtyByKey =
        remember(item.id, lotsForItemPanel) { mutableStateOf(lotInputKeys.associateWith { "" }) }
    val refCustomerOrderQty =
        host.initialEditRow
            ?.takeIf { !host.isPurchaseFlow && it.item.id == item.id }
            ?.refCustomerOrderQty
    // Joins the edited row's lot, quantity and price fields into one string used as an effect key.
    // Changing any of them reruns the prefill effect.
    val initialEditRowKeyForPanel: String? =
        host.initialEditRow
            ?.takeIf { !host.isPurchaseFlow && it.item.id == item.id }
            ?.let { row ->
                "${row.lotId}|${row.lot}|${row.quantity}|${row.revisionSystemQty}|${row.priceIn}|${row.lotEndDate}|${row.lotSerialNo}"
            }

    // Prefills the lot quantity of the row being edited.
    LaunchedEffect(
        host.isRevisionFlow,
        item.id,
        initialEditRowKeyForPanel,
        lotInputKeys.joinToString("\u001f"),
    ) {
        // A quantity of 1e-9 or less gives an empty text. For the measure tested below, a value
        // within 1e-4 of a whole number prints as an integer: 4.00003 gives "4", while 2.5 gives
        // "2.500". All other cases use three decimals with Locale.US, so the separator is a dot.
        fun qtyTextForEditRow(forItem: ItemDTO, qty: Double): String {
            if (qty <= 1e-9) return ""
            if (forItem.measure?.trim() == "\u0431\u0440.") {
                val whole = floor(qty)
                if (abs(whole - qty) < 1e-4) return whole.toInt().toString()
                return String.format(Locale.US, "%.3f", qty)
            }
            return String.format(Locale.US, "%.3f", qty)
        }

        // The effect does nothing unless a non-purchase edit of this item is open and the item has
        // lots listed.
        val row = host.initialEditRow?.takeIf { !host.isPurchaseFlow && it.item.id == item.id } ?: return@LaunchedEffect
        if (lotsForItemPanel.isEmpty()) return@LaunchedEffect
        // Starting from all-blank values means the prefill also clears quantities typed into the
        // other lots.
        val keptValues = lotInputKeys.associateWith { "" }
        // A blank lot number on either side counts as "NA", and the comparison ignores case. A row
        // lot "  " therefore matches a lot whose lot number is null.
        val rowLotKey = row.lot.trim().ifBlank { "NA" }
        val unitPrice = row.priceIn ?: item.priceIn ?: 0.0
        // The first pass requires the same lotId (null read as 1), the same lot number, and prices
        // within 1e-6 of each other.
        var idx =
            lotsForItemPanel.indexOfFirst { lot ->
                val lotNo = (lot.lot?.trim()?.ifBlank { "NA" } ?: "NA").equals(rowLotKey, ignoreCase = true)
                val sameLotId = (lot.lotId ?: 1) == row.lotId
                val samePrice = abs((lot.price ?: 0.0) - unitPrice) < 1e-6
                sameLotId && lotNo && samePrice
            }
        if (idx < 0) {
            // Second pass ignores the lot number. It matches lotId (null read as 1, as in the
            // first pass) and price through StoreQuantityRules.pricesEqual.
            idx =
                lotsForItemPanel.indexOfFirst {
                    (it.lotId ?: 1) == row.lotId &&
                        StoreQuantityRules.pricesEqual(it.price, unitPrice)
                }
        }
        // As a last resort, a storno with exactly one lot uses that lot. Otherwise idx stays -1.
        if (idx < 0) {
            idx = if (host.isStornoCreditFlow && lotsForItemPanel.size == 1) 0 else -1
        }
        if (host.isRevisionFlow) {
            // The row was found: its quantity goes into the matched lot, and any pending new-lot
            // draft is dropped.
            if (idx >= 0) {
                val key = lotInputKeys.getOrNull(idx) ?: return@LaunchedEffect
                setLotQtyByKey(lotQtyByKey, keptValues + (key to qtyTextForEditRow(item, row.quantity)))
                host.pendingRevisionNewLot = null
            } else if (!(host.isManualLotPolicy && row.revisionSystemQty == null && row.quantity > 1e-9)) {
                setLotQtyByKey(lotQtyByKey, keptValues)
                host.pendingRevisionNewLot = null
            } else {
                // The row is a new lot counted in this revision. It is kept as a
                // RevisionNewLotDraft, and its quantity goes into the general quantity field
                // instead of a lot row.
                setLotQtyByKey(lotQtyByKey, keptValues)
                // A lot of "NA" or blank becomes empty. Each of the two date strings is trimmed
                // and kept only when it is at least 10 characters, cut to its first 10; shorter
                // values become null. Blank serial and cell texts become null.
                val lotNorm = row.lot.trim().let { if (it.isEmpty() || it.equals("NA", true)) "" else it }
                val endNorm = row.lotEndDate?.trim()?.takeIf { it.length >= 10 }?.take(10)
                val prodNorm = row.lotProductionDate?.trim()?.takeIf { it.length >= 10 }?.take(10)
                val serialNorm = row.lotSerialNo?.trim()?.takeIf { it.isNotEmpty() }
                val cellNorm = row.storageLocation?.trim()?.takeIf { it.isNotEmpty() }
                host.pendingRevisionNewLot =
                    RevisionNewLotDraft(
                        item.id,
                        row.quantity,
                        lotNorm,
                        endNorm,
                        prodNorm,
                        serialNorm,
                        cellNorm,
                    )
                val prefilledQty = qtyTextForEditRow(item, row.quantity)
                // The whole text is selected so that typing replaces the prefilled quantity.
                val prefilledValue =
                    TextFieldValue(
                        text = prefilledQty,
                        selection = androidx.compose.ui.text.TextRange(0, prefilledQty.length),
                    )
                // The host field and its setter are both updated, as every input handler in this
                // file does.
                host.quantity = prefilledValue
                host.setQuantity(prefilledValue)
            }
        } else {
            if (idx >= 0) {
                val key = lotInputKeys.getOrNull(idx) ?: return@LaunchedEffect
                val lotDto = lotsForItemPanel[idx]
                // Outside a storno, the row quantity is used as it is. In a storno it is capped at
                // lot stock minus what other rows already take from the same lot. Example: stock
                // 10 and other rows 3 leave 7, so a row quantity of 9 becomes 7, and a row
                // quantity of 0 takes the whole 7.
                val selectedQtyForEditedLot =
                    if (!host.isStornoCreditFlow) {
                        row.quantity
                    } else {
                        val stockQty = (lotDto.quantity ?: 0.0).coerceAtLeast(0.0)
                        val rowKey = StoreQuantityRules.storeLotIdentityKey(lotDto)
                        val takenByOtherRows =
                            host.selectedRows
                                .asSequence()
                                .filter { it.item.id == item.id }
                                .filter { it !== row }
                                .filter {
                                    StoreQuantityRules.storeLotIdentityKey(it.lotId, it.lot, it.priceIn) == rowKey
                                }
                                .sumOf { it.quantity }
                        val stornoMax = (stockQty - takenByOtherRows).coerceAtLeast(0.0)
                        if (row.quantity > 1e-9) {
                            row.quantity.coerceAtMost(stornoMax)
                        } else {
                            // When nothing is left and the row quantity is 0, the value stays 0,
                            // which formats as an empty text.
                            stornoMax.takeIf { it > 1e-9 } ?: row.quantity
                        }
                    }
                setLotQtyByKey(lotQtyByKey, keptValues + (key to qtyTextForEditRow(item, selectedQtyForEditedLot)))
            }
        }
    }

    // This runs again when the selected item, the weight-count visibility or the preselected id
    // changes.
    LaunchedEffect(host.selectedItem, host.showRevisionWeightCount, host.preselectedItemId) {
        // While the weight count is shown, the keyboard is only hidden and the quantity field does
        // not take focus.
        if (host.showRevisionWeightCount) {
            host.keyboardController?.hide()
            return@LaunchedEffect
        }
        host.focusManager.clearFocus(force = true)
        // After focus is cleared, the 120 ms pause comes before the quantity field requests focus.
        // runCatching swallows any exception thrown by requestFocus.
        kotlinx.coroutines.delay(120)
        runCatching { host.focusRequester.requestFocus() }

        val preselectedId = host.preselectedItemId ?: return@LaunchedEffect
        if (host.selectedItem?.id != preselectedId) return@LaunchedEffect

        // For an item opened from a preselected scan, the keyboard is hidden again 40 ms after
        // focus was requested.
        kotlinx.coroutines.delay(40)
        host.keyboardController?.hide()
    }

    // The action is built only when invoked, so it reads the values captured in this composition.
    // this is the BoxScope receiver.
    val submitAction = {
        ItemPickerSelectedItemPanelAction(
            host,
            stornoWithoutLotSelected,
            item,
            lineDiscountPanel,
            refCustomerOrderQty,
            lotsForItemPanel,
            lotInputKeys,
            this,
            pendingNewLotThisItem,
            lotQtyByKey,
            notPurchaseFlow,
            selectedItemLotQtyByKey,
        )
    }
    // Called on every recomposition. Print modes need a quantity above 0. Purchases also need a
    // parsed price of at least 0. With manual lots listed, any lot quantity above 0 is enough; in
    // a revision, any parseable lot text (even 0) or a pending draft for this item is also enough.
    host.setStickySubmit?.invoke(
        submitAction,
        when {
            host.singleRelabelPrintMode -> (parseQtyExpression(host.quantity.text) ?: 0.0) > 0.0
            host.lotLabelPrintMode -> (parseQtyExpression(host.quantity.text) ?: 0.0) > 0.0
            host.isPurchaseFlow -> {
                val q = parseQtyExpression(host.quantity.text)
                val c = host.price.toDoubleOrNull()
                q != null && q > 0.0 && c != null && c >= 0.0
            }
            host.isManualLotPolicy && lotsForItemPanel.isNotEmpty() -> {
                val qtyByIdx = lotQtyByKey.value
                val hasPositiveQty = lotInputKeys.any { (parseQtyExpression(qtyByIdx[it].orEmpty()) ?: 0.0) > 0.0 }
                val hasAnyRevisionQtyInput = host.isRevisionFlow && lotInputKeys.any { key ->
                    val raw = qtyByIdx[key].orEmpty().trim()
                    raw.isNotEmpty() && parseQtyExpression(raw) != null
                }
                hasPositiveQty || hasAnyRevisionQtyInput || (host.isRevisionFlow && host.pendingRevisionNewLot?.itemId == item.id)
            }
            // This branch is reached in three cases: without the manual policy, with the manual
            // policy and no lots outside a revision, and so on. Under the manual policy with no
            // lots, only a storno with quantity above 0 enables submit. For example, a
            // manual-policy sale with quantity "5" and no lots stays disabled.
            !host.isManualLotPolicy || lotsForItemPanel.isNotEmpty() || !host.isRevisionFlow ->
                if (host.isManualLotPolicy && lotsForItemPanel.isEmpty() && host.isStornoCreditFlow) {
                    (parseQtyExpression(host.quantity.text) ?: 0.0) > 0.0
                } else {
                    !host.isManualLotPolicy && parseQtyExpression(host.quantity.text) != null
                }
            else ->
                parseQtyExpression(host.quantity.text) != null || host.pendingRevisionNewLot?.itemId == item.id
        },
    )
    // This wraps the same submitAction for the content's submit buttons, passing along the
    // storno-without-lot flag.
    val stickySubmit = {
        stickySubmitAction(host, submitAction, stornoWithoutLotSelected)
    }
    // The panel is top-aligned and fills the height left above the bottom bar inset. zIndex 10
    // draws it above siblings in the same Box that have a lower zIndex.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(panelMaxHeight - bottomBarInset)
            .align(Alignment.TopCenter)
            .zIndex(10f),
    ) {
        Card(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 12.dp, top = 8.dp, end = 12.dp),
            colors =
                CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                ),
        ) { ItemPickerSelectedItemPanelContent(this, host, item, refCustomerOrderQty, lotsForItemPanel, lotInputKeys, lotQtyByKey, isRevisionNewLotEdit, showLotQtyBlocks, stickySubmit, stornoWithoutLotSelected, submitAction, context, documentPriceBelowCost, priceDiffersFromUnitPanel, priceFieldsEditable, discountFieldsActive, pendingNewLotThisItem, selectedItemLotQtyByKey) }
    }
}

/**
 * Clears the counted weight total, deselects the item and blanks the price, then reports the
 * preselected scan as dismissed.
 */
private fun ItemPickerSelectedItemPanelHost.resetSelectionState() {
    setRevisionWeightCountedTotal(null)
    setSelectedItem(null)
    setPrice("")
    onPreselectedScanDismissed()
}

/**
 * Focus and keyboard are dropped before the weight count is shown, so no text field keeps input
 * behind it.
 */
private fun ItemPickerSelectedItemPanelHost.focusAndShowRevisionWeight() {
    focusManager.clearFocus(force = true)
    keyboardController?.hide()
    setShowRevisionWeightCount(true)
}

/**
 * Runs the same four calls, in the same order, as resetSelectionState.
 */
private fun ItemPickerSelectedItemPanelHost.clearSelectionState() {
    setRevisionWeightCountedTotal(null)
    setSelectedItem(null)
    setPrice("")
    onPreselectedScanDismissed()
}

private fun ItemPickerSelectedItemPanelHost.onQuantityInput(
    dto: ItemDTO,
    context: android.content.Context,
    qty: TextFieldValue,
) {
    // A null measure makes equals return false, so fractions are allowed. Only a trimmed measure
    // of "бр." (any case) refuses them.
    val allowFraction = !dto.measure?.trim().equals("бр.", ignoreCase = true)
    // acceptQtyInput returns null to reject a change, which plays the error beep and leaves
    // quantity as it was. If it returns a changed text, the caret moves to the end; if the text is
    // accepted unchanged, the typed selection is kept.
    acceptQtyInput(quantity.text, qty.text, allowFraction)?.let { accepted ->
        val selection = if (accepted == qty.text) qty.selection else TextRange(accepted.length)
        val value = TextFieldValue(accepted, selection)
        quantity = value
        setQuantity(value)
        if (isPurchaseFlow) recomputeDeliveryTotal()
    } ?: playScanErrorBeep(context)
}

/** Кнопка подстановки количества ревизии. */
@Composable
private fun ItemPickerSelectedItemPanelHost.revisionQuantityButton(
    revisionQuantity: Double,
    dto: ItemDTO,
) {
    // Writes the revision quantity through setRevisionQuantityFromDouble. In purchases the
    // delivery total is then recomputed, as every quantity change here does.
    IconButton(
        onClick = {
            setRevisionQuantityFromDouble(revisionQuantity, dto)
            if (isPurchaseFlow) recomputeDeliveryTotal()
        },
        modifier = Modifier.size(34.dp),
    ) {
        Icon(
            imageVector = Icons.Default.Scanner,
            contentDescription = "Подставить количество из последнего скана",
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(20.dp),
        )
    }
}

/** Фокус поля количества: открывает цифровую клавиатуру или закрывает её. */
private fun ItemPickerSelectedItemPanelHost.onQuantityFocusChanged(
    dto: ItemDTO,
    fc: FocusState,
) {
    if (fc.isFocused) {
        // Системную клавиатуру скрываем, ввод идёт через цифровую плитку.
        keyboardController?.hide()
        val allowFraction = !dto.measure?.trim().equals("бр.", ignoreCase = true)
        // Первая нажатая клавиша заменяет текущее значение.
        val freshInput = booleanArrayOf(true)
        setQtyKeypadSession?.invoke(
            QtyKeypadSession(
                allowFraction = allowFraction,
                onDigit = { ch ->
                    val base = if (freshInput[0]) {
                        freshInput[0] = false
                        TextFieldValue("")
                    } else {
                        quantity
                    }
                    val next = applyQtyKeypadChar(base, ch, allowFraction)
                    if (next != null) {
                        quantity = next
                        setQuantity(next)
                        if (isPurchaseFlow) recomputeDeliveryTotal()
                    }
                },
                onBackspace = {
                    if (freshInput[0]) {
                        freshInput[0] = false
                        val value = TextFieldValue("")
                        quantity = value
                        setQuantity(value)
                    } else {
                        val value = backspaceQtyKeypad(quantity)
                        quantity = value
                        setQuantity(value)
                    }
                    if (isPurchaseFlow) recomputeDeliveryTotal()
                },
                onSubmit = { invokeStickySubmit?.invoke() },
            )
        )
    } else {
        // Losing focus closes the keypad session.
        setQtyKeypadSession?.invoke(null)
    }
}

private fun ItemPickerSelectedItemPanelHost.onQtyImeAction(
    onPrimaryAction: () -> Unit,
    useSecondaryAction: Boolean,
    onSecondaryAction: () -> Unit,
    manualSelected: List<*>,
    dto: ItemDTO,
    lastScannedUnit: Double?,
) {
    // Print and purchase flows always use the primary action. Otherwise the secondary action takes
    // precedence if requested. A manual-lot selection ends here without adding anything, because
    // lots are submitted elsewhere.
    if (singleRelabelPrintMode) {
        onPrimaryAction()
        return
    }
    if (isPurchaseFlow) {
        onPrimaryAction()
        return
    }
    if (useSecondaryAction) {
        onSecondaryAction()
        return
    }
    if (isManualLotPolicy && manualSelected.isNotEmpty()) {
        return
    }
    // An unparseable quantity adds nothing.
    val qty = parseQtyExpression(quantity.text) ?: return
    val p = price.toDoubleOrNull() ?: 0.0
    val disc = if (discountFieldsEnabled) {
        lineDiscount.text.toDoubleOrNull() ?: 0.0
    } else {
        0.0
    }
    // A missing price counts as 0, and the discount is 0 when discount fields are disabled. For
    // example, quantity "2" with an empty price adds 2.0 at price 0.0 with lot "NA" and lot id 1.
    addItem(dto, qty, p, disc, "NA", 1, null, null, null, null, null, lastScannedUnit, null, null, 0.0)
}

private fun ItemPickerSelectedItemPanelHost.onPriceInput(
    priceEditable: Boolean,
    context: android.content.Context,
    raw: String,
) {
    // Input is ignored while the price is locked. The price is stored before the recalculations so
    // that they read the new value.
    if (!priceEditable) return
    acceptQtyInput(price, raw, true, 8, 4)?.let { accepted ->
        price = accepted
        setPrice(accepted)
        // In purchases, a price change clears the trade discount text and then recomputes the
        // delivery total.
        if (isPurchaseFlow) {
            tradeDiscountText = ""
            setTradeDiscountText("")
            recomputeDeliveryTotal()
        }
        if (showSalePriceFields) recomputeMarkupFromPrices(price, salePriceText)
    } ?: playScanErrorBeep(context)
}

/** Подпись поля цены. */
@Composable
private fun ItemPickerSelectedItemPanelHost.priceLabel() {
    Text(
        when {
            // The hidePurchaseTradeAndSumFields label is checked before the purchase label.
            hidePurchaseTradeAndSumFields -> "Себестойност"
            isPurchaseFlow -> "Доставна"
            else -> "Цена"
        },
        style = MaterialTheme.typography.labelLarge,
    )
}

private fun ItemPickerSelectedItemPanelHost.onPriceFieldFocus(
    priceEditable: Boolean,
    hasFocus: Boolean,
) {
    // Focus on a locked price does nothing. Losing focus closes the keypad and, when the text
    // parses as an expression, replaces it with the formatPriceCompact form of the result. Text
    // that does not parse is left as typed.
    if (hasFocus && priceEditable) {
        openStringExpressionKeypad(
            currentValue = { price },
            onApply = {
                price = it
                setPrice(it)
            },
            onRecalc = {
                if (isPurchaseFlow) {
                    tradeDiscountText = ""
                    setTradeDiscountText("")
                    recomputeDeliveryTotal()
                }
                if (showSalePriceFields) recomputeMarkupFromPrices(price, salePriceText)
            },
        )
    } else if (!hasFocus) {
        setQtyKeypadSession?.invoke(null)
        parseQtyExpression(price)?.let { v ->
            val s = formatPriceCompact(v)
            price = s
            setPrice(s)
        }
    }
}

private fun ItemPickerSelectedItemPanelHost.onLineDiscountInput(
    discountEditable: Boolean,
    context: android.content.Context,
    newVal: TextFieldValue,
) {
    // Mirrors onPriceInput. Input is ignored while discounts are locked; a rejected change beeps,
    // and an accepted text moves the caret to the end unless it is unchanged.
    if (!discountEditable) return
    acceptQtyInput(lineDiscount.text, newVal.text, true, 3, 2)?.let { accepted ->
        val selection = if (accepted == newVal.text) newVal.selection else TextRange(accepted.length)
        lineDiscount = TextFieldValue(accepted, selection)
        setLineDiscount(lineDiscount)
    } ?: playScanErrorBeep(context)
}

private fun ItemPickerSelectedItemPanelHost.onLineDiscountFocus(
    discountEditable: Boolean,
    fc: FocusState,
) {
    if (fc.isFocused && discountEditable) {
        keyboardController?.hide()
        // As with the quantity keypad, the first key replaces the current discount. Backspace and
        // submit go to the host helpers, which receive the same freshInput flag or use the sticky
        // submit.
        val freshInput = booleanArrayOf(true)
        setQtyKeypadSession?.invoke(
            QtyKeypadSession(
                allowFraction = true,
                onDigit = { ch ->
                    val base = if (freshInput[0]) {
                        freshInput[0] = false
                        TextFieldValue("")
                    } else {
                        lineDiscount
                    }
                    val next = applyQtyKeypadChar(base, ch, true, 3, 2)
                    if (next != null) {
                        lineDiscount = next
                        setLineDiscount(next)
                    }
                },
                onBackspace = { onLineDiscountKeypadBackspace(freshInput) },
                onSubmit = { onLineDiscountKeypadSubmit() },
            )
        )
    } else if (!fc.isFocused) {
        setQtyKeypadSession?.invoke(null)
    }
}
