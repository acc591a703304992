package com.lanlavo.fastgett.ui.screens

class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Any?) -> Any? {
    /**
     * A non-Number index throws ClassCastException; an index outside items also throws.
     */
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
    operator fun invoke(i: Int): Any = key(items[i])
}
