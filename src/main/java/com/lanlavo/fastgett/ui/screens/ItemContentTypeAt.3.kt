package com.lanlavo.fastgett.ui.screens

/**
 * Maps a list index to that item's content type; index must be valid.
 */
class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(idx: Int) = contentType(items[idx])
}
