/*
 * Covers catalog search and lookup rules. A text query is split into tokens that must all occur in
 * the normalised field; the barcode index maps every barcode field to its items; the visibility
 * filter hides groups together with their sub-groups.
 */
package com.lanlavo.fastgett.util

import com.lanlavo.fastgett.data.model.GoodsGroupDTO
import com.lanlavo.fastgett.data.model.ItemDTO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CatalogLookupTest {
    /**
     * True only when every token of the query occurs somewhere in the normalised field.
     */
    private fun matches(search: String, hay: String): Boolean =
        CatalogTextSearch.tokens(search).all { CatalogTextSearch.normalizeField(hay).contains(it) }

    @Test
    fun everyTokenMustOccurIgnoringCaseSpacesAndYo() {
        // Word order, letter case and runs of spaces make no difference.
        assertTrue(matches("  мляко   ПРЯСНО ", "Прясно   мляко 3%"))
        // ё is read as е, so "ёлха" matches "ЕЛХА".
        assertTrue(matches("ёлха", "ЕЛХА"))
        // "кисело" occurs nowhere, and one missing token fails the whole match.
        assertEquals(false, matches("мляко кисело", "Прясно мляко"))
        assertEquals("", CatalogTextSearch.needle("   "))
    }

    @Test
    fun indexFindsEveryBarcodeFieldAndSkipsDeletedItems() {
        val a = ItemDTO(id = 1, name = "A", barcode = "111", barcode2 = " 222 ")
        val b = ItemDTO(id = 2, name = "B", barcode3 = "222")
        val gone = ItemDTO(id = 3, name = "C", barcode = "111", deleted = true)
        val index = BarcodeCatalogIndex.forItems(listOf(a, b, gone))
        // Item C shares barcode 111 but is deleted, so it is left out.
        assertEquals(listOf(a), index.lookup("111"))
        // " 222 " is trimmed when indexed and " 222" when looked up; both items come back in list
        // order, one from barcode2 and one from barcode3.
        assertEquals(listOf(a, b), index.lookup(" 222"))
        assertEquals(emptyList<ItemDTO>(), index.lookup("333"))
    }

    @Test
    fun prewarmedIndexServesLaterLookupsOfTheSameList() {
        val items = listOf(ItemDTO(id = 1, barcode = "5"))
        // Built twice from the same list instance, the index is the very same object.
        assertSame(BarcodeCatalogIndex.forItems(items), BarcodeCatalogIndex.forItems(items))
    }

    @Test
    fun hiddenGroupHidesItsSubGroups() {
        val groups = listOf(
            GoodsGroupDTO(1, "001", "Храни"),
            GoodsGroupDTO(2, "002", ".Служебни"),
            GoodsGroupDTO(3, "002001", "Опаковки"),
        )
        // Group 002 is hidden by its dot-prefixed name and 002001 because its code begins with
        // 002; 001 stays visible.
        assertEquals(setOf(2, 3), GoodsVisibilityFilter.hiddenGoodsGroupIds(groups))
    }
}
