package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.lanlavo.fastgett.device.BluetoothSppBarcodeReader

class BluetoothReaderDisposable(
    private val btReader: BluetoothSppBarcodeReader,
) : DisposableEffectResult {
    /**
     * Stops the reader when the owning effect leaves composition or restarts.
     */
    override fun dispose() {
        btReader.stop()
    }
}
