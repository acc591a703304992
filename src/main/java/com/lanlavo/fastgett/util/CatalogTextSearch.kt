package com.lanlavo.fastgett.util

import java.util.Locale

/**
 * Catalogue text search: a row matches when every token of the search text occurs in its
 * normalised text. Normalising lower-cases, turns "ё" into "е", and collapses whitespace.
 */
object CatalogTextSearch {

    fun normalizeField(text: String?): String =
        text.orEmpty().lowercase(Locale.ROOT).replace('ё', 'е').trim().replace(Regex("\\s+"), " ")

    /** The whole search text normalised; empty means "no filter". */
    fun needle(search: String): String = normalizeField(search)

    fun tokens(search: String): List<String> = needle(search).split(' ').filter { it.isNotEmpty() }
}
