/*
 * Extension helpers on sale documents and operations: invoice detection, line totals, and a
 * discount label.
 */
package com.lanlavo.fastgett.data.model

import java.util.Locale
import kotlin.math.abs

fun SaleDocumentMetaDTO.isInvoiced(): Boolean =
    hasInvoice || !invoiceNumber.isNullOrBlank()

/**
 * A null quantity or price counts as zero.
 */
fun OperationDTO.lineNetTotal(): Double = (quantity ?: 0.0) * (priceOut ?: 0.0)

/** Скидка строки в %, ограниченная диапазоном 0..100. */
fun OperationDTO.storedDiscountPercent(): Double =
    (discount ?: 0.0).coerceIn(0.0, 100.0)

/**
 * Returns null when there is no discount; 15.0 gives "ТО: -15%" and 12.5 gives "ТО: -12.5%".
 */
fun OperationDTO.storedDiscountInfoLabel(): String? {
    val percent = storedDiscountPercent()
    if (percent <= 0.0001) return null
    val rounded = percent.toLong()
    val text = if (abs(percent - rounded) < 0.0001) {
        rounded.toString()
    } else {
        // Locale.US keeps a dot as the decimal separator.
        String.format(Locale.US, "%.1f", percent)
    }
    return "ТО: -$text%"
}
