package com.lanlavo.fastgett.ui.screens

/**
 * Maps a list index to the key of that item; index must be valid.
 */
class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(idx: Int) = key(items[idx])
}
