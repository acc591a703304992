package com.lanlavo.fastgett.ui.viewmodel

/**
 * Съобщава за невалиден QR код.
 */
internal suspend fun stornoSaleInvalidQrCallback(onError: (String) -> Unit) {
    // The message is always the same and includes nothing from the scanned code.
    onError("Невалиден QR код на фискален бон.")
}
