/*
 * Exposes parseDecimalText as a function from text to nullable Double.
 */
package com.lanlavo.fastgett.ui.screens

private object ParseDecimalTextFunction : (String) -> Double? {
    override fun invoke(text: String): Double? = parseDecimalText(text)
}
