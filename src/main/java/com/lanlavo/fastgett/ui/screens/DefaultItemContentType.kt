/*
 * Content-type function that returns null for every item, null included.
 */
package com.lanlavo.fastgett.ui.screens

private object DefaultItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
