/*
 * Prints a pallet card for the given rows and header, then either ends the dialog flow or records
 * the error. The in-progress flag is cleared on both outcomes. On success a toast is shown and
 * finishPalletDialog receives the dialog, error, rows, header and session states.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.lanlavo.fastgett.ui.viewmodel.OrderRow
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastgett.util.PalletCardPrinting

suspend fun printPalletCardAndFinish(
    context: Context,
    template: PalletCardPrinting.Template,
    rows: List<OrderRow>,
    header: PalletCardPrinting.Header,
    palletCardPrinting: MutableState<Boolean>,
    viewModel: OrdersViewModel,
    showPalletCardTemplateDialog: MutableState<Boolean>,
    palletCardPrintError: MutableState<String?>,
    labelsAfterSaveRows: MutableState<List<OrderRow>>,
    palletCardHeader: MutableState<PalletCardPrinting.Header?>,
    printPalletCardSession: MutableState<Boolean>
) {
    // Unlike the labels flow, this call does not switch dispatchers and runs on the calling
    // coroutine's context.
    val err = PalletCardPrinting.printPalletCard(
        context = context,
        template = template,
        rows = rows,
        header = header
    )
    // This flag is reset before the result is checked, so a failed print also ends the progress
    // state.
    palletCardPrinting.value = false
    if (err == null) {
        Toast.makeText(context, "Палетната карта е изпратена за печат.", Toast.LENGTH_SHORT).show()
        finishPalletDialog(
            viewModel = viewModel,
            context = context,
            showPalletCardTemplateDialog = showPalletCardTemplateDialog,
            palletCardPrintError = palletCardPrintError,
            labelsAfterSaveRows = labelsAfterSaveRows,
            palletCardHeader = palletCardHeader,
            printPalletCardSession = printPalletCardSession
        )
    } else {
        // On failure only the error is stored; the dialog, header and session states keep their
        // values.
        palletCardPrintError.value = err
    }
}
