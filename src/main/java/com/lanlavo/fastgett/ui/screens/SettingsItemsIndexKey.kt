/*
 * Maps an index, cast to Number, to the key of that item.
 */
package com.lanlavo.fastgett.ui.screens

class SettingsItemsIndexKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? =
        key(items[(index as Number).toInt()])
}
