/*
 * Pairs a template string with a parsed quantity, lot and expiry.
 */
package com.lanlavo.fastgett.ui.screens

internal data class RevisionTemplateBarcodeMatch(
    val template: String,
    val parsed: RevisionParsedTemplateBarcode,
)
