package com.lanlavo.fastgett.ui.screens

/**
 * Returns null for every item, so no item gets a key of its own.
 */
private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
