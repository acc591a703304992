/*
 * Returns null for every index, but still reads the item, so an out-of-range index throws.
 */
package com.lanlavo.fastgett.ui.screens

class ItemIndexedNullKey(
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
