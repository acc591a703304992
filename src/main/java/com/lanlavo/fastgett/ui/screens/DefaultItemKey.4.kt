package com.lanlavo.fastgett.ui.screens

/**
 * Gives null for every item, so lazy list items stay keyed by position.
 */
object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
