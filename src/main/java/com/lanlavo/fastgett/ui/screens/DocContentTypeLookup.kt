/*
 * Resolves a row index to contentType of the item at that index.
 */
package com.lanlavo.fastgett.ui.screens

internal class DocContentTypeLookup(
    private val contentType: (OpenDebtDoc) -> Any?,
    private val items: List<OpenDebtDoc>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
