/*
 * Content-type function that maps every list item to null.
 */
package com.lanlavo.fastgett.ui.screens

object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
