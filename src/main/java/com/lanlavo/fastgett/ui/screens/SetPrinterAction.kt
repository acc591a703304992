/*
 * Callback that copies a captured printer name and MAC into two Compose states. Within this class,
 * nothing is written to preferences.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.MutableState

internal class SetPrinterAction(
    private val name: String,
    private val mac: String,
    private val printerName: MutableState<String>,
    private val printerAddress: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setPrinterName(printerName, name)
        setPrinterAddress(printerAddress, mac)
    }
}
