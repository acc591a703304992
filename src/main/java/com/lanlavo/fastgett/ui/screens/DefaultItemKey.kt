package com.lanlavo.fastgett.ui.screens

// Default lookup for lazy items: no value for any item.
/**
 * Returns null for every item, even null, so no item gets a key of its own and lazy list items
 * stay keyed by position.
 */
object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
