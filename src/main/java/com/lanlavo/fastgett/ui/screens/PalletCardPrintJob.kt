/*
 * Sends a pallet card to print and shows the outcome. A null message from printPalletCard means
 * success, and any other string is shown as the error. Afterwards it clears the whole
 * labels-after-save print session and the labels document.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.lanlavo.fastgett.ui.viewmodel.OrderRow
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastgett.util.PalletCardPrinting

/** Prints the pallet card, reports the result and resets the print session state. */
internal suspend fun printPalletCardAndReset(
    context: Context,
    template: PalletCardPrinting.Template,
    rows: List<OrderRow>,
    header: PalletCardPrinting.Header,
    viewModel: OrdersViewModel,
    palletCardPrinting: MutableState<Boolean>,
    labelsAfterSaveRows: MutableState<List<OrderRow>?>,
    palletCardHeader: MutableState<PalletCardPrinting.Header?>,
    printPalletCardSession: MutableState<Boolean>,
) {
    val msg = PalletCardPrinting.printPalletCard(context, template, rows, header)
    // Cleared as soon as the print call returns, whatever the result.
    palletCardPrinting.value = false
    if (msg != null) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(context, "Палетната карта е изпратена за печат.", Toast.LENGTH_SHORT).show()
    }
    // These resets run on failure too, so a failed print ends the session rather than keeping the
    // rows for another try.
    labelsAfterSaveRows.value = null
    palletCardHeader.value = null
    printPalletCardSession.value = false
    viewModel.clearLabelsDocumentAfterSubmit(context)
}
