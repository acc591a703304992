package com.lanlavo.fastgett.ui.screens

class ItemKeyAtBoxedIndex(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Any?) -> Any? {
    /**
     * toInt truncates, so an index of 2.9 reads items[2]. A non-Number index throws
     * ClassCastException; an index outside items also throws.
     */
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
    operator fun invoke(i: Int): Any = key(items[i])
}
