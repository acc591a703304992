package com.lanlavo.fastgett.ui.screens

/**
 * Looks up the item at a list index and applies the per-item key function to it. The index must
 * lie within items, or the list lookup throws.
 */
class ItemKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
