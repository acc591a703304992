/*
 * Resolves a row index to the key computed for that item.
 */
package com.lanlavo.fastgett.ui.screens

internal class DocKeyLookup(
    private val key: (OpenDebtDoc) -> Any,
    private val items: List<OpenDebtDoc>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
