/*
 * Zero-argument function object that, when invoked, sets the printer name and address states to
 * the values captured at construction.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.MutableState

internal class SetPrinterActionCopy(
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
