package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.lanlavo.fastgett.device.BluetoothSppBarcodeReader

class BluetoothReaderDisposable(
    private val btReader: BluetoothSppBarcodeReader,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change (restarts), so the reader stops
     * there.
     */
    override fun dispose() {
        btReader.stop()
    }
}
