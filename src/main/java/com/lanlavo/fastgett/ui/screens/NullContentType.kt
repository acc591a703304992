/*
 * This content-type function ignores its item and always returns null.
 */
package com.lanlavo.fastgett.ui.screens

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
