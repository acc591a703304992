/*
 * Parses a star-separated receipt QR string into Parsed and checks whether a fiscal-memory value
 * matches a device id by its digits. parse needs three non-empty leading fields and returns null
 * when any check fails. fiscalMemoryMatchesEcrId works separately and can take Parsed.fiscalMemory
 * as input.
 */
package com.lanlavo.fastgett.util

import java.time.LocalDate

/**
 * Разбор QR с бумажного чека: `FMEMORY*ID*YYYY-MM-DD`, далее необязательные время и сумма.
 */
object FiscalReceiptQrParser {

    data class Parsed(
        val fiscalMemory: String,
        val receiptId: Long,
        val receiptDate: String,
        val receiptTime: String? = null,
        val total: Double? = null,
    )

    fun parse(raw: String): Parsed? {
        val t = raw.trim()
        if (t.isEmpty()) return null
        val parts = t.split('*')
        if (parts.size < 3) return null

        val fmem = parts[0].trim()
        val idStr = parts[1].trim()
        val datePart = parts[2].trim()
        if (fmem.isEmpty() || idStr.isEmpty() || datePart.isEmpty()) return null

        /**
         * Zero, negative or non-numeric ids such as "0" or "abc" reject the whole string.
         */
        val receiptId = idStr.toLongOrNull()?.takeIf { it > 0L } ?: return null

        /**
         * Only ISO yyyy-MM-dd dates parse, and toString below stores the date in that form.
         */
        val date = runCatching {
            LocalDate.parse(datePart)
        }.getOrNull() ?: return null

        val time = parts.getOrNull(3)?.trim()?.takeIf { it.isNotEmpty() }
        /**
         * A comma decimal is accepted, so "12,50" gives 12.5; a bad total only becomes null, and
         * fields after index 4 are ignored.
         */
        val total = parts.getOrNull(4)?.trim()
            ?.replace(',', '.')
            ?.toDoubleOrNull()

        return Parsed(
            fiscalMemory = fmem,
            receiptId = receiptId,
            receiptDate = date.toString(),
            receiptTime = time,
            total = total,
        )
    }

    /** Сравнение печатного ID в QR с ecrId по цифрам. */
    fun fiscalMemoryMatchesEcrId(fiscalMemory: String, ecrId: String): Boolean {
        val fm = fiscalMemory.filter { it.isDigit() }
        val ecr = ecrId.filter { it.isDigit() }
        if (fm.isEmpty() || ecr.isEmpty()) return false
        if (fm == ecr) return true
        // A suffix match covers leading digits, so "0012345" and "12345" match.
        if (fm.endsWith(ecr) || ecr.endsWith(fm)) return true
        // Otherwise the last digits are compared, at most 6 of them: "111234567" and "999234567"
        // share "234567" and match.
        val tail = minOf(fm.length, ecr.length, 6)
        return fm.takeLast(tail) == ecr.takeLast(tail)
    }
}
