package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Scanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.ui.components.applyQtyKeypadChar
import com.lanlavo.fastgett.ui.components.backspaceQtyKeypad
import com.lanlavo.fastgett.util.acceptQtyInput
import com.lanlavo.fastgett.util.parseQtyExpression
import com.lanlavo.fastgett.util.playScanErrorBeep

private fun ItemPickerSelectedItemPanelHost.resetSelectionState() {
    setRevisionWeightCountedTotal(null)
    setSelectedItem(null)
    setPrice("")
    onPreselectedScanDismissed()
}

private fun ItemPickerSelectedItemPanelHost.focusAndShowRevisionWeight() {
    // Focus is force-cleared and the keyboard hidden before the revision weight count is shown.
    focusManager.clearFocus(force = true)
    keyboardController?.hide()
    setShowRevisionWeightCount(true)
}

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
    // A measure of "бр." (after trimming, any letter case) forbids fractional quantities. Every
    // other measure, including a null one, allows them.
    val allowFraction = !dto.measure?.trim().equals("бр.", ignoreCase = true)
    // A null result means the input was rejected. The field keeps its old value and an error beep
    // plays.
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
        // Losing focus ends the keypad session so later keys no longer reach this field.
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
    // This order matters: relabel-print mode and purchase flow take the primary action before the
    // secondary-action flag is consulted.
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
    // With manual lot selection already made, the IME action adds nothing here.
    if (isManualLotPolicy && manualSelected.isNotEmpty()) {
        return
    }
    // An unparseable quantity expression silently skips adding the item.
    val qty = parseQtyExpression(quantity.text) ?: return
    // A blank or non-numeric price is added as 0.0.
    val p = price.toDoubleOrNull() ?: 0.0
    // The line discount counts only when discount fields are enabled, otherwise 0.0.
    val disc = if (discountFieldsEnabled) {
        lineDiscount.text.toDoubleOrNull() ?: 0.0
    } else {
        0.0
    }
    addItem(dto, qty, p, disc, "NA", 1, null, null, null, null, null, lastScannedUnit, null, null, 0.0)
}

private fun ItemPickerSelectedItemPanelHost.onPriceInput(
    priceEditable: Boolean,
    context: android.content.Context,
    raw: String,
) {
    if (!priceEditable) return
    acceptQtyInput(price, raw, true, 8, 4)?.let { accepted ->
        price = accepted
        setPrice(accepted)
        if (isPurchaseFlow) {
            // In purchase flow, a new price clears the trade discount text before the delivery
            // total is recomputed.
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
            // The cost-price label takes precedence over the purchase-flow label.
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
    // Focus gained on a read-only price does nothing, and the keypad session is left untouched.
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
        // On blur, a parseable price expression is replaced by its compact formatted value.
        // Unparseable text stays as typed.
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
    // Focus on a non-editable discount keeps whatever keypad session exists. Only losing focus
    // closes it.
    if (fc.isFocused && discountEditable) {
        keyboardController?.hide()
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
