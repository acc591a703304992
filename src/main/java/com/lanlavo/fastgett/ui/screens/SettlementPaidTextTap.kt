/*
 * Pointer handler for the paid-amount field. A double-tap writes the due amount into the shared
 * text state with two decimals, unless the settlement is on account and unpaid.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class SettlementPaidTextTap(
    private val onAccountUnpaidSettlement: Boolean,
    private val dueAmount: Double,
    private val paidText: MutableState<String>,
) : PointerInputEventHandler {
    // Double-tap fills in the full due amount.
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onDoubleTap = {
            if (!onAccountUnpaidSettlement) {
                // String.format uses the device's default locale, so a due amount of 12.5 may show
                // as "12.50" or "12,50".
                paidText.value = String.format("%.2f", dueAmount)
            }
        })
    }
}
