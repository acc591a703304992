/*
 * Adapts a key function of index and item into one taking only the index.
 */
package com.lanlavo.fastgett.ui.screens

private class ItemKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
