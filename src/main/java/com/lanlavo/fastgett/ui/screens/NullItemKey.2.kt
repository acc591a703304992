package com.lanlavo.fastgett.ui.screens

/**
 * Gives every item a null key, so no item carries its own key.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
