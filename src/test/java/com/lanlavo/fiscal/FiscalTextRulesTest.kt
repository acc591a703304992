/*
 * Checks VAT group parsing and free-text wrapping for fiscal text.
 */
package com.lanlavo.fiscal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FiscalTextRulesTest {
    @Test
    fun vatGroupFromLetterLatinLetterOrPercent() {
        // The Cyrillic letter alone, a Latin b, a letter after a word, or a rate (9% gives Г, 0%
        // gives А) each yield a group.
        assertEquals(listOf("Б", "Б", "Г", "Г", "А"), listOf("Б", "b", "Група Г", "ДДС 9%", "0 %").map(FiscalVatGroupParser::fromVatGroupName))
        assertNull(FiscalVatGroupParser.fromVatGroupName("Стандартна"))
        assertNull(FiscalVatGroupParser.fromVatGroupName(null))
        // A rate with no group, such as 7%, gives null.
        assertNull(FiscalVatGroupParser.fromVatRatePercent(7.0))
    }

    @Test
    fun freeTextWrapsByWordsAndCutsLongWords() {
        assertEquals(
            listOf("Доставка до ул.", "Дълга", "1234567890123456", "78"),
            FiscalFreeTextFormatter.wrapLines(listOf("Доставка до ул. Дълга 123456789012345678"), 18),
        )
        // Plain wrapping cuts at exactly 3 chars, and a blank line becomes "".
        assertEquals(listOf("abc", "de", ""), FiscalFreeTextFormatter.wrapPlainLinesToWidth(listOf("abcde", "  "), 3))
        assertEquals(30, FiscalFreeTextFormatter.innerTextColumns(57))
        assertEquals(40, FiscalFreeTextFormatter.innerTextColumns(80))
    }
}
