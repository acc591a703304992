package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.MutableState

internal class SetPrinterAction(
    private val name: String,
    private val mac: String,
    private val printerNameDelegate: MutableState<String>,
    private val printerAddressDelegate: MutableState<String>,
) : () -> Unit {
    /**
     * Callable that writes the captured name and MAC into the two printer states, name first.
     */
    override fun invoke() {
        setPrinterName(printerNameDelegate, name)
        setPrinterAddress(printerAddressDelegate, mac)
    }
}
