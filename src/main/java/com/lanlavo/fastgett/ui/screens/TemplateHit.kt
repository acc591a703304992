/*
 * Pairs an item with the template and parsed barcode it matched.
 */
package com.lanlavo.fastgett.ui.screens

import com.lanlavo.fastgett.data.model.ItemDTO

private data class TemplateHit(val item: ItemDTO, val template: String, val parsed: RevisionParsedTemplateBarcode)
