package com.lanlavo.fastgett.ui.screens

/**
 * Returns null for every item, so no item gets an explicit key.
 */
private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
