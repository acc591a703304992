package com.lanlavo.fastgett.ui.screens

/**
 * The same index-to-item lookup as ItemKeyAt, used for content types; an out-of-range index
 * throws.
 */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
