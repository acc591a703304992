/*
 * Returns null as the content type for every index of items.
 */
package com.lanlavo.fastgett.ui.screens

private class ItemContentTypeFunction(
 private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
