/*
 * Lets a Compose disposable effect stop the Bluetooth barcode reader when the effect leaves
 * composition.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.lanlavo.fastgett.device.BluetoothSppBarcodeReader

class BtReaderDisposable(
    private val btReader: BluetoothSppBarcodeReader
) : DisposableEffectResult {
    override fun dispose() {
        btReader.stop()
    }
}
