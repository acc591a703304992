package com.lanlavo.fastgett.ui.screens

class ItemContentTypeAt(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Any?) -> Any? {
    /**
     * The index is truncated to Int; an index past the end of items throws.
     */
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
    operator fun invoke(i: Int): Any? = contentType(items[i])
}
