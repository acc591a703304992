/*
 * Builds a lazy-list key by calling key with each index and the item at it.
 */
package com.lanlavo.fastgett.ui.screens

class ItemIndexedKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
