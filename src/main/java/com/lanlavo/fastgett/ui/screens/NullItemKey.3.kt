package com.lanlavo.fastgett.ui.screens

// Default key function: items get no explicit key
object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item maps to null.
     */
    override fun invoke(p1: Any?) = null
}
