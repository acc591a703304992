/*
 * Maps a lazy list index to the contentType of the item there.
 */
package com.lanlavo.fastgett.ui.screens

class ItemPickerItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
