package com.lanlavo.fastgett.util

import com.lanlavo.fastgett.data.model.ItemDTO
import java.time.LocalDate
import java.util.Locale
import kotlin.math.roundToLong

/**
 * Barcode masks: an item's barcode field may hold a template instead of a fixed barcode.
 * Characters, case-insensitive: a digit stands for itself; a run of "w" holds the quantity in
 * thousandths (weight in grams), zero-padded to the run's length; a run of "l" holds the lot
 * number, zero-padded; "ey", "em", "ed" hold the expiry year, month and day (2 digits each); a
 * final "c" is the GTIN/EAN check digit of all before it. A field of digits only is a plain
 * barcode, and a field with any other character is no mask.
 */
object BarcodeMask {
    private sealed class Part(val width: Int) {
        class Literal(val digit: Char) : Part(1)
        class Weight(width: Int) : Part(width)
        class Lot(width: Int) : Part(width)
        class Expiry(val field: Char) : Part(2)
        object Check : Part(1)
    }

    /** Values read from a scanned code by its mask. */
    data class Values(val quantity: Double?, val lot: String?, val expiryIso: String?)

    private fun parts(mask: String?): List<Part>? {
        val m = mask?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (m.isEmpty() || m.all { it.isDigit() }) return null
        val out = ArrayList<Part>()
        var i = 0
        while (i < m.length) {
            val c = m[i]
            when {
                c.isDigit() -> { out.add(Part.Literal(c)); i++ }
                c == 'w' || c == 'l' -> {
                    var j = i
                    while (j < m.length && m[j] == c) j++
                    out.add(if (c == 'w') Part.Weight(j - i) else Part.Lot(j - i))
                    i = j
                }
                c == 'e' && i + 1 < m.length && m[i + 1] in "ymd" -> { out.add(Part.Expiry(m[i + 1])); i += 2 }
                c == 'c' && i == m.length - 1 -> { out.add(Part.Check); i++ }
                else -> return null
            }
        }
        return out
    }

    fun isMask(field: String?): Boolean = parts(field) != null
    fun hasWeight(field: String?): Boolean = parts(field)?.any { it is Part.Weight } == true
    fun hasLot(field: String?): Boolean = parts(field)?.any { it is Part.Lot } == true
    fun hasExpiry(field: String?): Boolean = parts(field)?.any { it is Part.Expiry } == true

    /** GTIN check digit: weights 3,1,3,… from the right of [digits]. */
    fun checkDigit(digits: String): Char {
        val sum = digits.reversed().mapIndexed { i, c -> (c - '0') * if (i % 2 == 0) 3 else 1 }.sum()
        return '0' + (10 - sum % 10) % 10
    }

    /**
     * The barcode for [quantity], [lot] and [expiryIso] (yyyy-MM-dd…) by [mask]; null when a value
     * does not fit its place or a needed value is missing. A blank or "NA" lot fills zeros.
     */
    fun fill(mask: String, quantity: Double, lot: String?, expiryIso: String?): String? {
        val ps = parts(mask) ?: return null
        val expiry = expiryIso?.trim()?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val sb = StringBuilder()
        for (p in ps) {
            when (p) {
                is Part.Literal -> sb.append(p.digit)
                is Part.Weight -> {
                    val v = (quantity * 1000).roundToLong()
                    if (v < 0) return null
                    sb.append(v.toString().padStart(p.width, '0').takeIf { it.length == p.width } ?: return null)
                }
                is Part.Lot -> {
                    val l = lot?.trim().orEmpty().let { if (it.equals("NA", true)) "" else it }
                    if (!l.all { it.isDigit() } || l.length > p.width) return null
                    sb.append(l.padStart(p.width, '0'))
                }
                is Part.Expiry -> {
                    val d = expiry ?: return null
                    val n = when (p.field) { 'y' -> d.year % 100; 'm' -> d.monthValue; else -> d.dayOfMonth }
                    sb.append(n.toString().padStart(2, '0'))
                }
                Part.Check -> sb.append(checkDigit(sb.toString()))
            }
        }
        return sb.toString()
    }

    /** Reads a scanned code by [mask]; null when the code does not match it. */
    fun parse(mask: String, scanned: String): Values? {
        val ps = parts(mask) ?: return null
        val code = scanned.trim()
        if (code.length != ps.sumOf { it.width } || !code.all { it.isDigit() }) return null
        var pos = 0
        var qty: Double? = null
        var lot: String? = null
        val ymd = HashMap<Char, Int>()
        for (p in ps) {
            val chunk = code.substring(pos, pos + p.width)
            when (p) {
                is Part.Literal -> if (chunk[0] != p.digit) return null
                is Part.Weight -> qty = chunk.toLong() / 1000.0
                is Part.Lot -> lot = chunk.trimStart('0').ifEmpty { "NA" }
                is Part.Expiry -> ymd[p.field] = chunk.toInt()
                Part.Check -> if (chunk[0] != checkDigit(code.substring(0, pos))) return null
            }
            pos += p.width
        }
        val expiry = if (ymd.size == 3) {
            runCatching { LocalDate.of(2000 + ymd.getValue('y'), ymd.getValue('m'), ymd.getValue('d')).toString() }.getOrNull()
        } else null
        return Values(qty, lot, expiry)
    }
}

private fun ItemDTO.barcodeFields(): List<String> =
    listOfNotNull(barcode, barcode2, barcode3).map { it.trim() }.filter { it.isNotEmpty() }

/** The item's first mask that holds a weight and no lot or expiry; null when it has none. */
fun itemWeightOnlyBarcodeMask(item: ItemDTO): String? = item.barcodeFields().firstOrNull {
    BarcodeMask.hasWeight(it) && !BarcodeMask.hasLot(it) && !BarcodeMask.hasExpiry(it)
}

/** The item has a mask with a lot or expiry place (a lot label mask). */
fun itemHasNonWeightOnlyLabelMask(item: ItemDTO): Boolean = item.barcodeFields().any {
    BarcodeMask.hasLot(it) || BarcodeMask.hasExpiry(it)
}

/** A label with lot data can carry a generated barcode for this item. */
fun itemEligibleForLotLabeling(item: ItemDTO): Boolean = item.barcodeFields().any { BarcodeMask.isMask(it) }

/**
 * The label barcode generated from the item's masks: with [lot], the lot label mask (else the
 * weight mask) filled with the lot's number and expiry; otherwise the weight-only mask (also when
 * [forceWeightBarcode], which then takes any mask with a weight place). "" when no mask fits.
 */
fun generatedLabelBarcodeForItem(
    item: ItemDTO,
    quantity: Double,
    lot: LotLabelBarcodeInput?,
    forceWeightBarcode: Boolean = false,
): String {
    val fields = item.barcodeFields()
    val mask = when {
        lot != null -> fields.firstOrNull { BarcodeMask.hasLot(it) || BarcodeMask.hasExpiry(it) }
            ?: itemWeightOnlyBarcodeMask(item)
        forceWeightBarcode -> itemWeightOnlyBarcodeMask(item) ?: fields.firstOrNull { BarcodeMask.hasWeight(it) }
        else -> itemWeightOnlyBarcodeMask(item)
    } ?: return ""
    return BarcodeMask.fill(mask, quantity, lot?.lot, lot?.endDate).orEmpty()
}
