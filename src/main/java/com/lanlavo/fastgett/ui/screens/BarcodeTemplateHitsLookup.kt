/*
 * Runs the template scan matcher over a catalog list for the given barcode text.
 */
package com.lanlavo.fastgett.ui.screens

import com.lanlavo.fastgett.data.model.ItemDTO

private class BarcodeTemplateHitsLookup(
    private val catalogItems: List<ItemDTO>,
    private val cleaned: String,
) {
    /**
     * Keeps match order and copies item, template and parsed fields unchanged.
     */
    operator fun invoke(): List<DocumentTemplateHit> =
        findItemsMatchingTemplateScan(catalogItems, cleaned).map { m ->
            DocumentTemplateHit(m.item, m.template, m.parsed)
        }
}
