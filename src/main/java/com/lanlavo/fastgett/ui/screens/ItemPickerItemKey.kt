/*
 * Maps a lazy list index to the key of the item there.
 */
package com.lanlavo.fastgett.ui.screens

class ItemPickerItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
