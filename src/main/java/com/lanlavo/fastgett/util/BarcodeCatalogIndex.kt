package com.lanlavo.fastgett.util

import com.lanlavo.fastgett.data.model.ItemDTO

/**
 * Barcode → items of the loaded catalogue (barcode, barcode2, barcode3; deleted items left out).
 * [forItems] keeps the index of the last list it was given, so a prewarm on load serves the
 * later lookups of the same list.
 */
class BarcodeCatalogIndex private constructor(private val byBarcode: Map<String, List<ItemDTO>>) {

    /** Items carrying exactly this barcode (surrounding spaces ignored), in catalogue order. */
    fun lookup(barcode: String): List<ItemDTO> = byBarcode[barcode.trim()].orEmpty()

    companion object {
        private var lastItems: List<ItemDTO>? = null
        private var lastIndex: BarcodeCatalogIndex? = null

        @Synchronized
        fun forItems(items: List<ItemDTO>): BarcodeCatalogIndex {
            lastIndex?.takeIf { lastItems === items }?.let { return it }
            val map = LinkedHashMap<String, MutableList<ItemDTO>>()
            for (item in items) {
                if (item.deleted) continue
                listOfNotNull(item.barcode, item.barcode2, item.barcode3)
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .distinct()
                    .forEach { code -> map.getOrPut(code) { ArrayList() }.add(item) }
            }
            return BarcodeCatalogIndex(map).also {
                lastItems = items
                lastIndex = it
            }
        }
    }
}
