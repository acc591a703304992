package com.lanlavo.fastgett.ui.screens

/**
 * Looks up the item at an index and applies the per-item key function; the index must be within
 * items.
 */
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
