/*
 * Maps an index, cast to Number, to contentType of the item at that position.
 */
package com.lanlavo.fastgett.ui.screens

class SettingsItemsIndexContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? =
        contentType(items[(index as Number).toInt()])
}
