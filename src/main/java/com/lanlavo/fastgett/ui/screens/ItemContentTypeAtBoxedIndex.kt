package com.lanlavo.fastgett.ui.screens

class ItemContentTypeAtBoxedIndex(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Any?) -> Any? {
    /**
     * A non-Number index fails the cast before contentType is called. The index is truncated to
     * Int; an index past the end of items throws.
     */
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
    operator fun invoke(i: Int): Any? = contentType(items[i])
}
