package com.lanlavo.fastgett.util

import com.journeyapps.barcodescanner.ScanOptions

/** Options for the camera barcode scan (zxing-android-embedded ScanContract). */
fun barcodeCameraScanOptions(): ScanOptions = ScanOptions()
    .setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES)
    .setPrompt("Насочете камерата към баркода")
    .setBeepEnabled(true)
    .setOrientationLocked(false)
