package com.lanlavo.fastgett.ui.screens

/** Връща null за всеки елемент. */
object SettingsItemsNullKey : Function1<Any?, Any?> {
    /**
     * Ignores its argument; any item, even null, gets null.
     */
    override fun invoke(item: Any?): Any? = null
}
