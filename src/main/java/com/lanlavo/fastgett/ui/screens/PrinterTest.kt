/*
 * Runs a connection test for the selected printer on the IO dispatcher, then publishes the result
 * to three Compose states: testing flag off, success flag, and message text.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun printerTest(
    sel: PrinterEntry,
    context: Context,
    printerTestingState: MutableState<Boolean>,
    printerTestOkState: MutableState<Boolean>,
    printerTestMessageState: MutableState<String>,
) {
    // The test runs on Dispatchers.IO so the caller's thread is not tied up while it runs.
    val out = withContext(Dispatchers.IO) {
        printerTestMessage(context, sel)
    }
    setPrinterTesting(printerTestingState, false)
    // Success is judged only by the message prefix: any text not beginning with "Свързано",
    // including the Bluetooth timeout text, sets the ok flag to false.
    setPrinterTestOk(printerTestOkState, out.startsWith("Свързано"))
    setPrinterTestMessage(printerTestMessageState, out)
}
