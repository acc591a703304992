package com.lanlavo.fastgett.ui.screens

/**
 * items() için varsayılan fonksiyon: her öğe için null döndürür.
 */
object ItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list key rows by position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
