package com.lanlavo.fastgett.ui.screens

// Default key function: items get no explicit key
/**
 * Gives null as the key for every item, whatever is passed, so no item carries its own key.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
