/*
 * Holds an item together with the template string and parsed barcode matched to it.
 */
package com.lanlavo.fastgett.ui.screens

import com.lanlavo.fastgett.data.model.ItemDTO

data class ItemTemplateBarcodeMatch(
    val item: ItemDTO,
    val template: String,
    val parsed: RevisionParsedTemplateBarcode,
)
