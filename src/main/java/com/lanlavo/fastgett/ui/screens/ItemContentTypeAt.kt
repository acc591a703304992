package com.lanlavo.fastgett.ui.screens

/**
 * The same index-to-item lookup as ItemKeyAt, used for content types: maps a list index to that
 * item's content type. The index must lie within items, or the list lookup throws; the result
 * may be null.
 */
class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
