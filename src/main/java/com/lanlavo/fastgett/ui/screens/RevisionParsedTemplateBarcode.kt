package com.lanlavo.fastgett.ui.screens

/**
 * Parsed template barcode.
 */
internal data class RevisionParsedTemplateBarcode(
    val quantity: Double?,
    val lot: String?,
    val expiryIso: String?,
)
