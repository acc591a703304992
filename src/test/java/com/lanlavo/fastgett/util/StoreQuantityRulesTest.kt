/*
 * Checks stock lot rules: the identity key built from lot id, lot number and price, price equality
 * at four decimals, and whether a stock quantity counts.
 */
package com.lanlavo.fastgett.util

import com.lanlavo.fastgett.data.model.StoreDTO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StoreQuantityRulesTest {
    @Test
    fun rowKeyEqualsTheKeyOfTheLotItCameFrom() {
        // A row made from a stock lot without id or lot number carries the defaults 1 and "NA".
        val lot = StoreDTO(goodId = 7, lotId = null, lot = " ", price = 1.23)
        // The lot number matches regardless of case ("na" against "NA") and the price is compared
        // after rounding, so 1.2300000001 keys like 1.23.
        assertEquals(StoreQuantityRules.storeLotIdentityKey(lot), StoreQuantityRules.storeLotIdentityKey(1, "na", 1.2300000001))
        // A different lot id gives a different key.
        assertNotEquals(StoreQuantityRules.storeLotIdentityKey(lot), StoreQuantityRules.storeLotIdentityKey(2, "NA", 1.23))
    }

    @Test
    fun pricesCompareAtFourDecimals() {
        // 0.1 + 0.2 is 0.30000000000000004 as a double, yet equals 0.3 at four decimals.
        assertTrue(StoreQuantityRules.pricesEqual(0.1 + 0.2, 0.3))
        // null counts as 0.
        assertTrue(StoreQuantityRules.pricesEqual(null, 0.0))
        // A difference in the third decimal is kept.
        assertFalse(StoreQuantityRules.pricesEqual(1.0, 1.001))
    }

    @Test
    fun floatNoiseIsNoStockButNegativeStockIs() {
        // The roughly 5.5e-17 left by rounding counts as no stock, while -2 still counts.
        assertFalse(StoreQuantityRules.isMeaningful(0.1 + 0.2 - 0.3))
        assertTrue(StoreQuantityRules.isMeaningful(-2.0))
    }
}
