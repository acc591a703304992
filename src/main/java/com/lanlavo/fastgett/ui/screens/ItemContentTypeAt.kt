package com.lanlavo.fastgett.ui.screens

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Index must be within items; the result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
