package com.lanlavo.fastgett.ui.screens

// Default lookup for lazy items: no value for any item.
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Ignores the item; every call, even with null, yields null.
     */
    override fun invoke(item: Any?): Any? = null
}
