package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.MutableState

internal class SetPrinterActionCopy(
    private val name: String,
    private val mac: String,
    private val printerNameDelegate: MutableState<String>,
    private val printerAddressDelegate: MutableState<String>,
) : () -> Unit {
    /**
     * Same as SetPrinterAction: copies the captured name, then the MAC, into the printer states.
     */
    override fun invoke() {
        setPrinterName(printerNameDelegate, name)
        setPrinterAddress(printerAddressDelegate, mac)
    }
}
