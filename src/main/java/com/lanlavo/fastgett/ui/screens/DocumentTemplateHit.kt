/*
 * Pairs a matched item with its barcode template string and parsed result.
 */
package com.lanlavo.fastgett.ui.screens

import com.lanlavo.fastgett.data.model.ItemDTO

data class DocumentTemplateHit(
    val item: ItemDTO,
    val template: String,
    val parsed: RevisionParsedTemplateBarcode,
)
