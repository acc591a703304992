/*
 * Checks that label barcodes are built from an item's mask and read back. Weight, lot and expiry
 * digits are written into the mask's letter positions and a check digit is appended; a missing
 * mask or a value that does not fit gives an empty string. BarcodeMask.parse reads the same format
 * back and rejects a bad check digit.
 */
package com.lanlavo.fastgett.util

import com.lanlavo.fastgett.data.model.ItemDTO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BarcodeMaskTest {
    private val weighed = ItemDTO(id = 1, name = "Сирене", barcode = "2812345", barcode2 = "2812345WWWWWC")
    /**
     * Here the mask is in barcode itself. Traced with weight 0.5, lot 37 and expiry 2026-03-09:
     * LLLL becomes 0037, EY EM ED become 26 03 09 and WWWW becomes 0500, so the 16 digits before C
     * are 2100372603090500.
     */
    private val lotted = ItemDTO(id = 2, name = "Месо", barcode = "21LLLLEYEMEDWWWWC")

    @Test
    fun weightMaskEmbedsGramsAndTheEanCheckDigit() {
        assertEquals("2812345WWWWWC", itemWeightOnlyBarcodeMask(weighed))
        // 2812345 01250 + check digit 5 (EAN-13).
        assertEquals("2812345012505", generatedLabelBarcodeForItem(weighed, 1.25, null))
        assertFalse(itemHasNonWeightOnlyLabelMask(weighed))
    }

    @Test
    fun lotLabelFillsLotAndExpiry() {
        val lot = LotLabelBarcodeInput(0.5, "37", "2026-03-09", null, null, null)
        val code = generatedLabelBarcodeForItem(lotted, 0.5, lot)
        assertEquals("2100372603090500", code.dropLast(1))
        // The last char is the one BarcodeMask.checkDigit gives for the whole 16-digit body.
        assertEquals(BarcodeMask.checkDigit(code.dropLast(1)), code.last())
        // A mask with lot or expiry letters is not weight-only, so the weight-only accessor below
        // gives null for it.
        assertTrue(itemHasNonWeightOnlyLabelMask(lotted))
        assertNull(itemWeightOnlyBarcodeMask(lotted))
        // The scanner side reads the same values back.
        assertEquals(BarcodeMask.Values(0.5, "37", "2026-03-09"), BarcodeMask.parse(lotted.barcode!!, code))
    }

    @Test
    fun noMaskOrAValueThatDoesNotFitGivesNoBarcode() {
        val plain = ItemDTO(id = 3, barcode = "3800000000007")
        // A plain 13-digit barcode holds no mask, so even a forced weight barcode comes out empty,
        // and the item cannot get lot labels.
        assertEquals("", generatedLabelBarcodeForItem(plain, 1.0, null, forceWeightBarcode = true))
        assertFalse(itemEligibleForLotLabeling(plain))
        // 100.0 is 100000 g, six digits, one more than WWWWW holds, so the result is empty.
        assertEquals("", generatedLabelBarcodeForItem(weighed, 100.0, null))
        // Lot "ABC" cannot fill the digit positions LLLL, so the whole barcode is empty rather
        // than partly filled.
        assertEquals("", generatedLabelBarcodeForItem(lotted, 1.0, LotLabelBarcodeInput(1.0, "ABC", "2026-01-01", null, null, null)))
    }

    @Test
    fun scanWithAWrongCheckDigitDoesNotMatch() {
        // Same digits as the weighed example, but ending in 9 instead of the computed 5, so parse
        // returns null.
        assertNull(BarcodeMask.parse("2812345WWWWWC", "2812345012509"))
    }
}
