/*
 * Prints labels for the given order rows and then closes the label dialog flow.
 * printLabelsAndFinish does the printing off the main thread and clears the in-progress flag. On
 * success it shows a toast and calls finishLabelsPrintDialog. On failure it only stores the error
 * message. finishLabelsPrintDialog resets the dialog's shared Compose states, clears the labels
 * document through the view model and leaves the screen only when the mode is not direct print.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lanlavo.fastgett.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastgett.ui.viewmodel.OrderRow
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastgett.util.DebouncedNavBack
import com.lanlavo.fastgett.util.LabelPrinting

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A null result from the print helper means success; any other string is an error message for
 * labelsPrintError.
 */
suspend fun printLabelsAndFinish(
    context: Context,
    isLabelsDirectPrint: Boolean,
    template: LabelPrinting.Template,
    rows: List<OrderRow>,
    state: State<NewOrderUiState>,
    labelsPrinting: MutableState<Boolean>,
    viewModel: OrdersViewModel,
    showLabelsTemplateDialog: MutableState<Boolean>,
    labelsAfterSaveRows: MutableState<List<OrderRow>>,
    labelsPrintError: MutableState<String?>,
    debouncedNavBack: DebouncedNavBack
) {
    // The print work runs on Dispatchers.IO, and withContext resumes on the caller's dispatcher
    // before any Compose state below is written.
    val err = withContext(Dispatchers.IO) {
        printLabelsForState(
            context = context,
            template = template,
            rows = rows,
            state = state
        )
    }
    // This flag is cleared whether printing worked or failed, so the progress state always ends.
    labelsPrinting.value = false
    if (err == null) {
        Toast.makeText(context, "Етикетите са изпратени за печат.", Toast.LENGTH_SHORT).show()
        finishLabelsPrintDialog(
            viewModel = viewModel,
            context = context,
            showLabelsTemplateDialog = showLabelsTemplateDialog,
            labelsAfterSaveRows = labelsAfterSaveRows,
            labelsPrintError = labelsPrintError,
            debouncedNavBack = debouncedNavBack,
            isLabelsDirectPrint = isLabelsDirectPrint,
            printedSuccessfully = true
        )
    } else {
        // The dialog flag and the saved rows are left unchanged here, so the template dialog stays
        // up with the error.
        labelsPrintError.value = err
    }
}

/**
 * Затваря избора на шаблон след записа на етикетите: редовете и грешката се изчистват и документът
 * започва наново; при изпращане към програмата за печат екранът се затваря.
 */
fun finishLabelsPrintDialog(
    viewModel: OrdersViewModel,
    context: Context,
    showLabelsTemplateDialog: MutableState<Boolean>,
    labelsAfterSaveRows: MutableState<List<OrderRow>>,
    labelsPrintError: MutableState<String?>,
    debouncedNavBack: DebouncedNavBack,
    isLabelsDirectPrint: Boolean,
    printedSuccessfully: Boolean,
) {
    showLabelsTemplateDialog.value = false
    labelsAfterSaveRows.value = emptyList()
    labelsPrintError.value = null
    // This clears the document on both paths, because the function is reached only after printing
    // succeeds.
    viewModel.clearLabelsDocumentAfterSubmit(context)
    // In direct-print mode the screen stays open; otherwise the debounced back navigation leaves
    // it.
    if (!isLabelsDirectPrint) debouncedNavBack.pop()
}
