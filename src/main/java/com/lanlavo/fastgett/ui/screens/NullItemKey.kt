package com.lanlavo.fastgett.ui.screens

/**
 * Gives null as the key for every item, whatever is passed.
 */
private object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
