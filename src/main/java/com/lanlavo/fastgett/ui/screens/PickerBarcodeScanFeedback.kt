/*
 * Holds a picker scan's feedback: an added message or an unmatched barcode, each null when absent.
 */
package com.lanlavo.fastgett.ui.screens

data class PickerBarcodeScanFeedback(
    val addedMessage: String? = null,
    val noMatchBarcode: String? = null,
)
