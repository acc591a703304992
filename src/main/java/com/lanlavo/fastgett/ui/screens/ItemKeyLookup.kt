/*
 * Maps a list index to the key computed from the item at that position.
 */
package com.lanlavo.fastgett.ui.screens

class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
