package com.lanlavo.fiscal

import kotlin.math.abs

/** Данъчни групи по ЗДДС: А — 0 %, Б — 20 %, В — 20 % (горива), Г — 9 %. */
object FiscalVatGroupParser {
    private val latinToCyrillic = mapOf('A' to "А", 'B' to "Б", 'C' to "В", 'D' to "Г")

    /** „Б“, „B“, „Група Б“, „ДДС 20%“ → буква на групата; null, ако не се разпознава. */
    fun fromVatGroupName(name: String?): String? {
        val t = name?.trim()?.uppercase().orEmpty()
        if (t.isEmpty()) return null
        val tokens = t.split(' ', '-', '(', ')', ',', ':', '/').filter { it.isNotEmpty() }
        tokens.firstOrNull { it.length == 1 && it[0] in 'А'..'Г' }?.let { return it }
        tokens.firstOrNull { it.length == 1 && it[0] in latinToCyrillic }?.let { return latinToCyrillic[it[0]] }
        val percent = Regex("""(\d+(?:[.,]\d+)?)\s*%""").find(t)?.groupValues?.get(1)
        return percent?.replace(',', '.')?.toDoubleOrNull()?.let(::fromVatRatePercent)
    }

    fun fromVatRatePercent(rate: Double): String? =
        when {
            abs(rate - 20.0) < 1e-6 -> "Б"
            abs(rate - 9.0) < 1e-6 -> "Г"
            abs(rate) < 1e-6 -> "А"
            else -> null
        }
}
