package com.lanlavo.fastgett.ui.screens

/**
 * Returns null for every item, whatever is passed in.
 */
private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
