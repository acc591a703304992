/*
 * Builds ELTRADE device commands from sale, storno and text documents and sends each one through
 * the EltradeProtocol, returning its EltradeResponse. Simple methods send one command each. The
 * printing methods chain them in a fixed order: open receipt, optional header and detail text,
 * goods lines, payment or auto total, close. On failure they try to void the receipt and rethrow.
 * Text payloads are encoded as windows-1251 bytes. Amounts, prices and quantities are rounded
 * HALF_UP to two decimals and written without an exponent.
 */
package com.lanlavo.fiscal.eltrade

import com.lanlavo.fiscal.FiscalFreeTextFormatter
import com.lanlavo.fiscal.FiscalInvoiceBuyer
import com.lanlavo.fiscal.FiscalNonFiscalDocument
import com.lanlavo.fiscal.FiscalPaymentKind
import com.lanlavo.fiscal.FiscalPaymentLine
import com.lanlavo.fiscal.FiscalReceiptPrinter
import com.lanlavo.fiscal.FiscalSaleDocument
import com.lanlavo.fiscal.FiscalSaleLine
import com.lanlavo.fiscal.FiscalStornoDocument
import com.lanlavo.fiscal.FiscalVatGroupParser
import java.math.BigDecimal
import java.nio.charset.Charset
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Команди към ELTRADE фискално устройство. */
class EltradeApi(
    private val protocol: EltradeProtocol,
) {
    /**
     * Used by appendText to turn every text fragment of a byte payload into windows-1251 bytes.
     */
    private val charset: Charset = Charset.forName("windows-1251")

    /** `90` — диагностика. */
    fun diagnosticInfo(): EltradeResponse =
        protocol.send(EltradeRequest.of(EltradeConstants.CMD_DIAGNOSTIC, "1"), "Диагностика")

    /** `61` — задаване на дата/час на ФУ. */
    fun setDateTime(now: LocalDateTime = LocalDateTime.now()): EltradeResponse {
        // The single "y" prints the full year rather than two digits, with day and month first.
        val formatted = now.format(DateTimeFormatter.ofPattern("dd-MM-y HH:mm:ss"))
        return protocol.send(
            EltradeRequest.of(EltradeConstants.CMD_SET_DATE_TIME, formatted),
            "Дата/час",
        )
    }

    /**
     * true sends "0" labelled as a Z report; false sends "2" labelled as an X report.
     */
    fun printDailyReport(zero: Boolean): EltradeResponse =
        protocol.send(
            EltradeRequest.of(EltradeConstants.CMD_DAILY_REPORT, if (zero) "0" else "2"),
            if (zero) "Z отчет" else "X отчет",
        )

    fun printDuplicate(): EltradeResponse =
        protocol.send(EltradeRequest.of(EltradeConstants.CMD_DUPLICATE), "Дубликат")

    fun cashTransfer(amount: BigDecimal): EltradeResponse {
        // HALF_UP to two places, so 12.345 becomes "12.35" and 5 becomes "5.00"; the sign is kept,
        // and toPlainString keeps large or small values out of exponent form.
        val raw = amount.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()
        return protocol.send(
            EltradeRequest.of(EltradeConstants.CMD_CASH_TRANSFER, raw),
            "Служебен внос/износ",
        )
    }

    fun voidReceipt(): EltradeResponse =
        protocol.send(EltradeRequest.of(EltradeConstants.CMD_VOID_RECEIPT), "Анулиране")

    fun lastReceiptNumber(): EltradeResponse =
        protocol.send(EltradeRequest.of(EltradeConstants.CMD_LAST_RECEIPT), "Номер бон")

    /**
     * Фискален бон: `оператор,УНП` (УНП може да е празен).
     */
    fun openFiscalReceipt(
        operatorName: String,
        unp: String?,
    ): EltradeResponse {
        // A null or whitespace-only UNP becomes empty, so operator "3" yields "3," with a trailing
        // comma.
        val unpPart = unp?.trim().orEmpty()
        val data =
            when {
                unpPart.isNotEmpty() -> "$operatorName,$unpPart"
                else -> "$operatorName,"
            }
        return protocol.send(
            EltradeRequest.of(EltradeConstants.CMD_OPEN_RECEIPT, data),
            "Отваряне бон",
        )
    }

    /**
     * Коментарен бон: operator number + comma, no invoice/storno block.
     */
    fun openCommentReceipt(operatorName: String): EltradeResponse {
        // The trailing comma gives the same shape as a fiscal receipt with an empty UNP.
        val data = "$operatorName,"
        return protocol.send(
            EltradeRequest.of(EltradeConstants.CMD_OPEN_RECEIPT, data),
            "Отваряне коментар",
        )
    }

    /**
     * Storno: `OP,UNP,S,FMNUM,R,RBON,YYYY-MM-DDTHH:MM:SS` — S and R before their values.
     */
    fun openStornoReceipt(document: FiscalStornoDocument): EltradeResponse {
        // Each field is trimmed and the date is normalised, so "Касиер No: 3", UNP "AB1", FM
        // "123", receipt "42" give "3,AB1,S,123,R,42," followed by the formatted date-time.
        val data =
            buildString {
                append(operatorLabel(document.operatorNumber))
                append(',')
                append(document.originalUnp.trim())
                append(",S,")
                append(document.originalFmNumber.trim())
                append(",R,")
                append(document.originalReceiptNumber.trim())
                append(',')
                append(formatStornoDateTime(document.originalDateTime))
            }
        return protocol.send(
            EltradeRequest.of(EltradeConstants.CMD_OPEN_RECEIPT, data),
            "Отваряне сторно",
        )
    }

    /** Free text, max 42 chars. */
    fun addFreeText(text: String): EltradeResponse {
        // The 42-char cut is applied after EltradeText.forDevice, so the limit counts the
        // converted text.
        val t = EltradeText.forDevice(text.trimEnd()).take(EltradeConstants.COMMENT_TEXT_MAX)
        return protocol.send(
            EltradeRequest.of(EltradeConstants.CMD_ADD_FREE_TEXT, t),
            "Свободен текст",
        )
    }

    /** Stock line: name, LF, TAB, VAT group, price and optional `*quantity`. */
    fun registerGoods(line: FiscalSaleLine): EltradeResponse =
        protocol.send(
            EltradeRequest.ofBytes(EltradeConstants.CMD_REGISTER_GOODS) {
                appendText(truncate(EltradeText.forDevice(line.name), EltradeConstants.GOODS_NAME_MAX))
                // appendText("") adds no bytes, so the payload runs name, LF, TAB, VAT char,
                // price.
                add(EltradeConstants.LF)
                appendText("")
                add(EltradeConstants.TAB)
                appendText(vatChar(line.vatGroup).toString())
                appendText(line.unitPrice.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString())
                val qty = line.quantity.setScale(2, java.math.RoundingMode.HALF_UP)
                // compareTo ignores scale: 1.000 and 1.004 both round to 1.00 and add no suffix,
                // while 2.5 adds "*2.50".
                if (qty.compareTo(BigDecimal.ONE) != 0) {
                    appendText("*${qty.toPlainString()}")
                }
            },
            "Регистриране стока",
        )

    /** Payment: TAB, payment code, amount. */
    fun calculateTotal(payment: FiscalPaymentLine): EltradeResponse {
        return protocol.send(
            EltradeRequest.ofBytes(EltradeConstants.CMD_CALCULATE_TOTAL) {
                // For example, 10 paid in cash sends TAB, "P", "10.00".
                add(EltradeConstants.TAB)
                appendText(paymentCode(payment.kind))
                appendText(payment.amount.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString())
            },
            "Плащане",
        )
    }

    /**
     * Sends only a TAB with no payment code or amount; the comment-receipt paths use it before
     * closing.
     */
    fun calculateTotalAuto(): EltradeResponse =
        protocol.send(EltradeRequest.of(EltradeConstants.CMD_CALCULATE_TOTAL, "\t"), "Изчисление")

    fun closeReceipt(): EltradeResponse =
        protocol.send(EltradeRequest.of(EltradeConstants.CMD_CLOSE_RECEIPT), "Затваряне бон")

    /**
     * Any exception, including a failed step or a missing payment, triggers a voidReceipt whose
     * own failure is swallowed, and the original error is rethrown.
     */
    fun printFiscalSale(document: FiscalSaleDocument) {
        try {
            openFiscalReceipt(operatorLabel(document.operatorNumber), document.uniqueSaleNumber)

            document.invoiceBuyer?.let { buyer ->
                printInvoiceBuyerHeader(document.invoiceNumber, buyer)
            }

            printDetailLines(document.detailTextLines, document.printColumns)

            document.lines.forEach(::registerGoods)

            // Only the first payment is sent. An empty list throws after the goods are already
            // registered, and the catch then voids the receipt.
            val payment =
                document.payments.firstOrNull()
                    ?: throw EltradeException("Липсва плащане за фискален бон.")
            calculateTotal(payment)

            closeReceipt()
            // Blocks the calling thread for 700 ms before returning.
            Thread.sleep(AFTER_CLOSE_PAPER_MS)
        } catch (error: Exception) {
            runCatching { voidReceipt() }
            throw error
        }
    }

    /**
     * Storno receipt: void → open storno → detail lines → stock → payment → close.
     */
    fun printStorno(document: FiscalStornoDocument) {
        // Tracks whether the storno receipt was opened, so the catch voids only a receipt this
        // call opened.
        var opened = false
        try {
            // Clears any receipt already open on the device; a failure here is ignored.
            runCatching { voidReceipt() }

            // Each storno step passes its response to requireStornoStatusOk with the step's label.
            // Anything thrown there reaches the catch below.
            openStornoReceipt(document).requireStornoStatusOk("Отваряне сторно")
            opened = true

            printDetailLines(document.detailTextLines, document.printColumns)

            document.lines.forEach { line ->
                registerGoods(line).requireStornoStatusOk("Регистриране стока")
            }

            val payment =
                document.payments.firstOrNull()
                    ?: throw EltradeException("Липсва плащане за сторно.")
            calculateTotal(payment).requireStornoStatusOk("Плащане")

            closeReceipt().requireStornoStatusOk("Затваряне бон")
            Thread.sleep(STORNO_AFTER_CLOSE_PAPER_MS)
        } catch (error: Exception) {
            if (opened) {
                runCatching { voidReceipt() }
            }
            throw error
        }
    }

    /** Voids any open receipt, then prints and closes a short comment receipt. */
    fun wakeAfterStuckStorno() {
        // Runs outside any try, so a failure after the void propagates without another void.
        runCatching { voidReceipt() }
        openCommentReceipt("1")
        addFreeText(".")
        calculateTotalAuto()
        closeReceipt()
        Thread.sleep(800L)
    }

    /**
     * Нефискален (коментарен) бон с текстови редове.
     */
    fun printNonFiscal(document: FiscalNonFiscalDocument) {
        try {
            openCommentReceipt("1")

            // innerColumns is used only by the plain-wrapping branch.
            val innerColumns = FiscalFreeTextFormatter.innerTextColumnsForPrintColumns(document.printColumns)
            val freeTextLines =
                if (document.useFiscalFreeTextWrapping) {
                    FiscalFreeTextFormatter.wrapAllLines(document.textLines, document.printColumns)
                } else {
                    FiscalFreeTextFormatter.wrapPlainLinesToWidth(
                        document.textLines,
                        innerColumns,
                    )
                }
            // Blank lines left after wrapping are skipped rather than sent as empty text commands.
            freeTextLines.forEach { line ->
                if (line.isNotBlank()) {
                    addFreeText(line)
                }
            }

            calculateTotalAuto()

            closeReceipt()
            Thread.sleep(AFTER_CLOSE_PAPER_MS)
        } catch (error: Exception) {
            runCatching { voidReceipt() }
            throw error
        }
    }

    /**
     * Invoice header: invoice number, client, optional EIK.
     */
    private fun printInvoiceBuyerHeader(
        invoiceNumber: String?,
        buyer: FiscalInvoiceBuyer,
    ) {
        FiscalReceiptPrinter.invoiceBuyerPayload(buyer)

        buyer.let { b ->
            val invoiceNo = invoiceNumber?.trim()?.takeIf { it.isNotBlank() } ?: "0000000001"
            addFreeText("ФАКТУРА No: $invoiceNo")
            // The name is capped at 42 before the prefix is added. addFreeText then cuts the whole
            // line at 42 again, so long names lose their tail.
            addFreeText("Клиент: ${b.buyerName.trim().take(EltradeConstants.COMMENT_TEXT_MAX)}")
            // The EIK line is printed only when the trimmed bulstat is non-empty.
            b.bulstat.trim().takeIf { it.isNotEmpty() }?.let { bulstat ->
                addFreeText("ЕИК: $bulstat")
            }
        }
    }

    private fun printDetailLines(
        lines: List<String>,
        printColumns: Int,
    ) {
        // Blank input lines are dropped before wrapping, and each wrapped line goes through
        // addFreeText with its 42-char cap.
        FiscalFreeTextFormatter
            .wrapLines(lines.filter { it.isNotBlank() }, printColumns)
            .forEach(::addFreeText)
    }

    /**
     * "  Касиер No: 5 " → "Касиер No: 5" → " 5" → "5". Blank input, or the prefix alone, falls
     * back to "1".
     */
    private fun operatorLabel(operatorNumber: String): String =
        operatorNumber.trim().ifBlank { "1" }
            .removePrefix("Касиер No:")
            .trim()
            .ifBlank { "1" }

    /**
     * Both card kinds share "L", and bank and on-credit share "M".
     */
    private fun paymentCode(kind: FiscalPaymentKind): String =
        when (kind) {
            FiscalPaymentKind.CASH -> "P"
            FiscalPaymentKind.DEBIT_CARD, FiscalPaymentKind.CREDIT_CARD -> "L"
            FiscalPaymentKind.BANK -> "M"
            FiscalPaymentKind.ON_CREDIT -> "M"
            FiscalPaymentKind.VOUCHER -> "C"
        }

    /**
     * The parser's first character wins. Otherwise the first Cyrillic А, Б, В or Г in the trimmed
     * name is used, and 'Б' is the default when none is found.
     */
    private fun vatChar(vatGroup: String): Char {
        FiscalVatGroupParser.fromVatGroupName(vatGroup)?.firstOrNull()?.let { code ->
            return code
        }
        val vatChars = setOf('А', 'Б', 'В', 'Г')
        return vatGroup.trim().firstOrNull { it in vatChars } ?: 'Б'
    }

    /**
     * Trims before cutting, so surrounding spaces do not use up the limit.
     */
    private fun truncate(
        value: String,
        max: Int,
    ): String = value.trim().take(max)

    private fun formatStornoDateTime(raw: String): String {
        val trimmed = raw.trim()
        // Accepts input of at least 19 chars with '-' at index 4. Only the first 19 chars are
        // parsed, which drops fractions and zone suffixes.
        if (trimmed.length >= 19 && trimmed[4] == '-') {
            // runCatching is inline, so the return leaves the function. A parse error is swallowed
            // and falls through to the current time.
            runCatching {
                return LocalDateTime.parse(trimmed.substring(0, 19))
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))
            }
        }
        // Input that is malformed or too short gives the current local time instead of the
        // original date.
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))
    }

    private fun MutableList<Byte>.appendText(value: String) {
        // Each character becomes its windows-1251 bytes, appended to the request's byte list.
        addAll(value.toByteArray(charset).toList())
    }

    companion object {
        /**
         * Sleep lengths used after closing fiscal/non-fiscal and storno receipts.
         */
        private const val AFTER_CLOSE_PAPER_MS = 700L
        private const val STORNO_AFTER_CLOSE_PAPER_MS = 500L
    }
}
