/*
 * Builds printable order documents in three forms: raw ESC/POS bytes for thermal receipts, text
 * lines for a fiscal device's free-text print, and text lines for a credit note body. Each builder
 * walks the order rows and derives a unit price and a line total from priceOut and quantity. The
 * discount comes from OrdersViewModel, or from the row's own discount percent when prices already
 * carry it. Lines are laid out in fixed-width columns through the private LineLayout. buildEscPos
 * encodes text with the code page held in a per-thread slot, which withEscPosSettings sets for one
 * block and restores afterwards, so a call made outside that block uses the default code page.
 * Credit notes are collected through TextLineWriter and split their totals into a net base and VAT
 * summed per rate.
 */
package com.lanlavo.fastgett.util

import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.data.model.RegistrationDTO
import com.lanlavo.fastgett.ui.viewmodel.OrderRow
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import com.lanlavo.fiscal.FiscalFreeTextFormatter
import com.lanlavo.fiscal.FiscalVatGroupParser
import com.lanlavo.fiscal.ThermalEscPosProfile
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/**
 * Holds no per-call state except the per-thread ESC/POS code page, so builders running on
 * different threads do not affect each other's encoding.
 */
object OrderReceiptFormatter {

    private const val SALE_DOC_TITLE_LINE1 = "ТЪРГОВСКИ ДОКУМЕНТ"
    private const val SALE_DOC_TITLE_LINE2 = "за продажба на стоки"

    private val cp1251: Charset by lazy {
        Charset.forName("windows-1251")
    }

    /** Текуща кодова таблица за ESC/POS (за нишката); задава се през [withEscPosSettings]. */
    private val escPosCodePageTls = ThreadLocal.withInitial { "CP1251_DATECS" }

    /**
     * Derives the discounted unit price and line total for one row. When pricesAlreadyDiscounted
     * is set, priceOut is used unchanged. Otherwise the effective percent from OrdersViewModel
     * reduces it: priceOut 10 at 15 % gives unit 8.5, and quantity 3 gives a line total of 25.5.
     * Values are not rounded.
     */
    private fun OrderRow.rowMoneyAfterDiscount(
        documentDiscountPercent: Double,
        maxDiscountPercent: Double,
        pricesAlreadyDiscounted: Boolean
    ): RowMoney {
        val effPct = if (pricesAlreadyDiscounted) lineDiscountPercent.coerceIn(0.0, 100.0)
        else OrdersViewModel.effectiveDiscountPercent(documentDiscountPercent, lineDiscountPercent, maxDiscountPercent)
        if (pricesAlreadyDiscounted) {
            val u = priceOut
            return RowMoney(u, quantity * u)
        }
        var unit = priceOut
        // Percentages at or below 0.0001 count as no discount, so the unit price stays exactly
        // priceOut.
        if (effPct > 0.0001) unit *= (1.0 - effPct / 100.0)
        return RowMoney(unit, quantity * unit)
    }

    /**
     * Removes VAT from the discounted amounts only when salePricesIncludeVat is set and the rate,
     * clamped to 0..100, is above 0.0001. A line total of 12 at 20 % becomes 12 / 1.2 = 10.
     * Otherwise the discounted amounts are returned as they are.
     */
    private fun OrderRow.rowMoneyExVat(
        documentDiscountPercent: Double,
        maxDiscountPercent: Double,
        pricesAlreadyDiscounted: Boolean,
        salePricesIncludeVat: Boolean
    ): RowMoney {
        val m = rowMoneyAfterDiscount(documentDiscountPercent, maxDiscountPercent, pricesAlreadyDiscounted)
        val rate = vatRatePercent.coerceIn(0.0, 100.0)
        return if (salePricesIncludeVat && rate > 0.0001) {
            val den = 1.0 + rate / 100.0
            RowMoney(m.unit / den, m.lineTotal / den)
        } else {
            m
        }
    }

    private fun prefer2(primary2: String?, primary: String?): String? =
        when {
            !primary2.isNullOrBlank() -> primary2.trim()
            !primary.isNullOrBlank() -> primary.trim()
            else -> null
        }

    /**
     * Returns the trimmed value, and turns null or blank input into an empty string, so callers
     * can still print the label line.
     */
    private fun dashIfBlank(value: String?): String =
        value?.trim()?.takeIf { it.isNotEmpty() } ?: ""

    /**
     * Formats a date as dd.MM.yyyy for the credit note headings.
     */
    private fun fmtInvoiceDate(d: LocalDate): String =
        d.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))

    /** Подравнява „(име)“ вдясно до ширината на реда. */
    private fun formatSignerNameLine(paperWidth: Int, signer: String): String {
        // Left-pads the parenthesised name so that it ends at the right edge. For a width of 32
        // and a 4-character name, the 6-character text gets 26 leading spaces. Text as wide as the
        // line or wider is cut, which can drop the closing parenthesis.
        val t = "($signer)"
        return when {
            t.length >= paperWidth -> t.take(paperWidth)
            else -> " ".repeat((paperWidth - t.length).coerceAtLeast(0)) + t
        }
    }

    /**
     * Falls back to the default code page if the thread slot holds null.
     */
    private fun currentCodePage(): String = escPosCodePageTls.get() ?: "CP1251_DATECS"

    /**
     * Sets the normalized code page for the current thread, runs block, and restores the previous
     * value in finally, even when block throws. Nested calls therefore get the outer code page
     * back when they return. buildEscPos must run inside block to pick up the chosen encoding.
     */
    fun <T> withEscPosSettings(protocol: String, codePage: String, block: () -> T): T {
        val prevCp = currentCodePage()
        escPosCodePageTls.set(ThermalEscPosProfile.normalizeCodePage(codePage))
        try {
            return block()
        } finally {
            escPosCodePageTls.set(prevCp)
        }
    }

    private fun escInit(bos: ByteArrayOutputStream) {
        bos.write(byteArrayOf())
        // The profile maps the code page name to the ESC t parameter, which is clamped to 0..255
        // so that it fits the single byte sent below.
        val cp = ThermalEscPosProfile.escTCodePage(currentCodePage()).coerceIn(0, 255)
        // ESC t n — избор на кодова таблица; грешка при запис се пренебрегва.
        runCatching { bos.write(byteArrayOf(0x1B, 0x74, cp.toByte())) }
    }

    private fun escAlign(bos: ByteArrayOutputStream, center: Boolean) {
        bos.write(byteArrayOf())
    }

    private fun escAlignRight(bos: ByteArrayOutputStream) {
        bos.write(byteArrayOf())
    }

    private fun escCharSizeNormal(bos: ByteArrayOutputStream) {
        bos.write(byteArrayOf())
    }

    private fun escItalicOn(bos: ByteArrayOutputStream) {
        bos.write(byteArrayOf())
    }

    private fun escItalicOff(bos: ByteArrayOutputStream) {
        bos.write(byteArrayOf())
    }

    /**
     * Encodes the text with the current thread's code page and ends it with an ASCII CR LF, so
     * each call produces exactly one printed line.
     */
    private fun lineCp1251(bos: ByteArrayOutputStream, s: String) {
        val t = s.trimEnd(*charArrayOf())
        bos.write(ThermalEscPosProfile.encode(t, currentCodePage()))
        bos.write("\r\n".toByteArray(StandardCharsets.US_ASCII))
    }

    /**
     * Prints the fixed promo line centered at normal size, then resets alignment so that later
     * output is not centered.
     */
    private fun appendPromoFooter(bos: ByteArrayOutputStream) {
        escCharSizeNormal(bos)
        escAlign(bos, true)
        lineCp1251(bos, "FastGett for Microinvest")
        escAlign(bos, false)
    }

    /**
     * Delegates to lineCp1251 and sends no size command of its own, so the totals print at the
     * current character size.
     */
    private fun lineCp1251SumLarge(bos: ByteArrayOutputStream, s: String) {
        lineCp1251(bos, s)
    }

    /** Заглавен ред, центриран. */
    private fun lineCp1251TitleChr20Centered(bos: ByteArrayOutputStream, s: String) {
        // Writes the title bytes and CR LF between the center and reset alignment calls. The reset
        // keeps the following lines from inheriting the centering.
        val t = s.trimEnd(*charArrayOf())
        escAlign(bos, true)
        bos.write(ThermalEscPosProfile.encode(t, currentCodePage()))
        bos.write("\r\n".toByteArray(StandardCharsets.US_ASCII))
        escAlign(bos, false)
    }

    private fun fmtMoney(v: Double): String =
        String.format(Locale.US, "", v)

    private fun fmtQty(q: Double): String =
        String.format(Locale.US, "", q)

    /** Процент, закръглен до десета; цяло число се печата без дробна част. */
    private fun fmtDiscountPercentForPrint(eff: Double): String {
        val r = Math.rint(eff * 10.0) / 10.0
        val longPart = r.toLong()
        // A 1e-9 tolerance decides whether the rounded value is whole, which absorbs
        // floating-point noise from the division by 10.
        return if (abs(r - longPart) < 1e-9) {
            longPart.toString()
        } else {
            String.format(Locale.US, "", r)
        }
    }

    /**
     * An item without a measure yields an empty label rather than null, so the detail line can
     * still be built.
     */
    private fun measureLabel(item: ItemDTO): String = item.measure?.trim().orEmpty()

    /**
     * Prefers name2 when it is non-empty after trimming, and otherwise uses the trimmed name.
     */
    private fun itemPrintName(item: ItemDTO): String {
        val n2 = item.name2?.trim()
        return if (n2.isNullOrEmpty()) item.name.trim() else n2
    }

    /** Име на артикула с данъчна група и ставка ДДС в скоби, ако групата е известна. */
    private fun fiscalItemPrintName(row: OrderRow): String {
        // The rate comes from the row if it is finite and non-negative, then from the item's rate
        // clamped to 0..100, and then defaults to 0.
        val base = itemPrintName(row.item)
        val rate = row.vatRatePercent.takeIf { it >= 0.0 && it.isFinite() }
            ?: row.item.vatRatePercent?.coerceIn(0.0, 100.0)
            ?: 0.0
        // The tax group comes from the item's VAT group name first and then from the rate. If
        // neither resolves, the plain name is returned without any suffix.
        val idx = FiscalVatGroupParser.fromVatGroupName(row.item.vatGroup)
            ?: FiscalVatGroupParser.fromVatRatePercent(rate)
            ?: return base
        val rateLong = rate.toLong()
        // A whole rate prints without a fraction, so a base name with 20.0 % ends in " 20%)" after
        // the group index.
        val pct = if (abs(rate - rateLong) < 1e-9) {
            rateLong.toString()
        } else {
            String.format(Locale.US, "", rate.coerceIn(0.0, 100.0))
        }
        return "$base ($idx $pct%)"
    }

    private fun receiptAttrPresent(value: String?): Boolean {
        if (value == null) return false
        val t = value.trim()
        if (t.isEmpty() || t.equals("", ignoreCase = true)) return false
        return true
    }

    /**
     * Rewrites the value only when its first 10 characters have dashes at positions 4 and 7. In
     * that case yyyy-MM-dd followed by anything, such as a time part, becomes dd.MM.yyyy and the
     * rest is dropped. The digits themselves are not checked. Any other present value is returned
     * whole and trimmed. Missing values give null, so no line is printed for them.
     */
    private fun formatReceiptDateLine(value: String?): String? {
        if (!receiptAttrPresent(value)) return null
        // The value is non-null here because receiptAttrPresent returns false for null.
        val raw = value!!.trim()
        val head = raw.take(10)
        if (head.length == 10 && head[4] == '-' && head[7] == '-') {
            return "${head.substring(8, 10)}.${head.substring(5, 7)}.${head.substring(0, 4)}"
        }
        return raw
    }

    /**
     * Appends lot attributes for the fiscal path in a fixed order: lot, expiry, production date,
     * serial, location. Values that are absent or blank add no line.
     */
    private fun appendOrderRowLotLines(out: MutableList<String>, row: OrderRow) {
        if (receiptAttrPresent(row.lot)) out.add("Партида: ${row.lot.trim()}")
        formatReceiptDateLine(row.lotEndDate)?.let { out.add("Годно до: $it") }
        formatReceiptDateLine(row.lotProductionDate)?.let { out.add("Произведено на: $it") }
        if (receiptAttrPresent(row.lotSerialNo)) out.add("${row.lotSerialNo!!.trim()}")
        if (receiptAttrPresent(row.storageLocation)) out.add("Локация: ${row.storageLocation!!.trim()}")
    }

    /**
     * Assembles the thermal receipt from top to bottom: company and city, the title pair for
     * templateType, the document number, and the partner block. Then, for each row, it prints a
     * separator, the name, lot data, an optional discount line, the quantity and price line, and
     * an italic note. After that come the totals, the order note, the operator, a timestamp line
     * and the promo footer. Text bytes follow the per-thread code page set by withEscPosSettings.
     */
    fun buildEscPos(
        registration: RegistrationDTO?,
        rows: List<OrderRow>,
        documentDiscountPercent: Double,
        maxDiscountPercent: Double,
        userName: String,
        documentNumber: Int?,
        partnerCompanyName: String?,
        partnerBulstat: String? = null,
        partnerCity: String? = null,
        partnerAddress: String? = null,
        paperWidthMm: Int,
        printedAt: LocalDateTime? = null,
        /** `true` — сумата е с ДДС; `false` — основа, ДДС и общо поотделно. */
        vatIncluded: Boolean = true,
        /** Забележка към цялата поръчка; печата се преди оператора. */
        orderNote: String? = null,
        /**
         * Когато цените на редовете вече носят отстъпка — не прилагаме
         * отново [OrdersViewModel.effectiveDiscountPercent] при формиране на ред и общо.
         */
        pricesAlreadyDiscounted: Boolean = false,
        templateType: ReceiptTemplateType = ReceiptTemplateType.SALE
    ): ByteArray {
        // The column count comes from the paper width: 56 or 57 mm gives 32 columns, and any other
        // width gives 48.
        val layout = LineLayout(lineColumnsForPaperWidthMm(paperWidthMm))
        val bos = ByteArrayOutputStream()
        escInit(bos)
        escCharSizeNormal(bos)
        bos.write("\r\n".toByteArray(StandardCharsets.US_ASCII))
        escAlign(bos, false)
        // A long company name is cut into full-width chunks, and each chunk is centered on its own
        // line.
        registration?.company?.trim()?.takeIf { it.isNotEmpty() }?.let { name ->
            layout.chunkToWidth(name).forEach { lineCp1251(bos, layout.centerInWidth(it)) }
        }
        registration?.city?.trim()?.takeIf { it.isNotEmpty() }?.let { city ->
            layout.chunkToWidth(city).forEach { lineCp1251(bos, layout.centerInWidth(it)) }
        }
        // Picks the two title lines for each template. The second title line goes through
        // chunkToWidth, which returns no lines for blank text, so an empty second title prints
        // nothing.
        val (title1, title2) = when (templateType) {
            ReceiptTemplateType.SALE -> SALE_DOC_TITLE_LINE1 to SALE_DOC_TITLE_LINE2
            ReceiptTemplateType.INVOICE -> "" to "към продажба на стоки"
            ReceiptTemplateType.REPRINT_SALE -> "* ТЪРГОВСКИ ДОКУМЕНТ *" to "* за продажба на стоки *"
            ReceiptTemplateType.CREDIT_NOTE -> "КРЕДИТНО ИЗВЕСТИЕ" to ""
            ReceiptTemplateType.STORNO -> "" to ""
            ReceiptTemplateType.COMPLAINT_PROTOCOL -> "ПРОТОКОЛ ЗА РЕКЛАМАЦИЯ" to ""
        }
        lineCp1251TitleChr20Centered(bos, title1)
        layout.chunkToWidth(title2).forEach { lineCp1251(bos, layout.centerInWidth(it)) }
        // Only a positive number is printed. A null or non-positive number leaves a blank line in
        // its place, because centerInWidth returns an empty string for blank text.
        val num = documentNumber?.takeIf { it > 0 }?.toString() ?: ""
        lineCp1251(bos, layout.centerInWidth(num))
        lineCp1251(bos, "")

        // Partner lines always print. For a null company name, dashIfBlank gives an empty value,
        // and wrapName then outputs only the trimmed prefix.
        layout.wrapName("Клиент: ", dashIfBlank(partnerCompanyName)).forEach { lineCp1251(bos, it) }
        layout.wrapName("Булстат: ", dashIfBlank(partnerBulstat)).forEach { lineCp1251(bos, it) }
        layout.wrapName("", dashIfBlank(partnerCity)).forEach { lineCp1251(bos, it) }
        layout.wrapName("", dashIfBlank(partnerAddress)).forEach { lineCp1251(bos, it) }

        // Rows are numbered from 1 in the printed name prefix.
        rows.forEachIndexed { index, row ->
            val ln = index + 1
            lineCp1251(bos, layout.fillLine('-'))
            layout.wrapName("$ln. ", row.item.name).forEach { lineCp1251(bos, it) }

            // Реквизити на партидата — печатат се само попълнените.
            val lotV = row.lot?.trim()?.takeIf { it.isNotEmpty() }
            // This path formats dates with fmtYmd, which keeps at most 10 characters even when the
            // value is not in yyyy-MM-dd form. The fiscal path uses formatReceiptDateLine instead,
            // which returns such values whole.
            val endV = fmtYmd(row.lotEndDate)
            val prodV = fmtYmd(row.lotProductionDate)
            val serV = row.lotSerialNo?.trim()?.takeIf { it.isNotEmpty() }
            val locV = row.storageLocation?.trim()?.takeIf { it.isNotEmpty() }
            if (lotV != null || endV != null || prodV != null || serV != null || locV != null) {
                if (lotV != null) lineCp1251(bos, "Партида: $lotV")
                if (endV != null) lineCp1251(bos, "Годно до: $endV")
                if (prodV != null) lineCp1251(bos, "Произведено: $prodV")
                if (serV != null) lineCp1251(bos, "$serV")
                if (locV != null) lineCp1251(bos, "Локация: $locV")
            }

            // This follows the same discount rule as rowMoneyAfterDiscount, but is computed inline
            // because effPct is also needed for the printed percentage.
            val effPct = if (pricesAlreadyDiscounted) row.lineDiscountPercent.coerceIn(0.0, 100.0)
            else OrdersViewModel.effectiveDiscountPercent(
                documentDiscountPercent,
                row.lineDiscountPercent,
                maxDiscountPercent
            )
            val showDiscountLine = effPct > 0.0001
            val baseUnit = when {
                pricesAlreadyDiscounted -> row.priceOut
                else -> row.priceOut
            }
            val unit = if (pricesAlreadyDiscounted) {
                baseUnit
            } else if (showDiscountLine) {
                baseUnit * (1.0 - effPct / 100.0)
            } else {
                baseUnit
            }
            val quantity = row.quantity
            // For example, quantity 2 with a discounted unit of 8.5 gives 17.0. The value is not
            // rounded before formatting.
            val lineTotal = quantity * unit

            // Отстъпка: ред с първоначалната цена и % над реда с цените.
            val pctPrintFmt = fmtDiscountPercentForPrint(effPct)
            // A discount line appears only for effective percentages above 0.0001. Reprints show
            // just the percentage, and the other templates show the list price together with the
            // percentage.
            if (showDiscountLine) {
                when (templateType) {
                    ReceiptTemplateType.REPRINT_SALE -> {
                        lineCp1251(bos, layout.rightAlignDashPercent(pctPrintFmt))
                    }
                    else -> {
                    // When prices already carry the discount, the list price is rebuilt as unit /
                    // (1 − pct/100), so unit 8.5 at 15 % gives 10.0. At 99.999 % or more there is
                    // no list price, which avoids dividing by nearly zero.
                    val listPrice: Double? = if (pricesAlreadyDiscounted) {
                        if (effPct < 99.999) unit / (1.0 - effPct / 100.0) else null
                    } else {
                        row.priceOut
                    }
                    // The list price prints only if it is finite and differs from the unit price
                    // by more than 1e-4, so a discount that rounds away adds no line.
                    if (listPrice != null && abs(listPrice) <= Double.MAX_VALUE && abs(listPrice - unit) > 1e-4) {
                        lineCp1251(bos, layout.rightAlignOriginalEnDashPercent(fmtMoney(listPrice), pctPrintFmt))
                    }
                    }
                }
            }

            // Quantity, measure, unit price and line total are printed right-aligned, followed by
            // a closing separator line.
            lineCp1251(bos, layout.rightAlignDetail(fmtQty(row.quantity), measureLabel(row.item), fmtMoney(unit), fmtMoney(lineTotal)))
            lineCp1251(bos, layout.fillLine('-'))
            // Забележка към реда — под реда, в курсив.
            row.lineNote?.trim()?.takeIf { it.isNotEmpty() }?.let { note ->
                escItalicOn(bos)
                layout.wrapNoteLines(note).forEach { lineCp1251(bos, it) }
                escItalicOff(bos)
            }
        }

        // When prices already carry the discount, the total is the plain sum of quantity ×
        // priceOut. Otherwise the net total comes from OrdersViewModel with the same document and
        // maximum discount used for the rows.
        val totalAmountRaw = if (pricesAlreadyDiscounted) {
            rows.sumOf { r -> r.quantity * r.priceOut }
        } else {
            OrdersViewModel.orderNetTotal(rows, documentDiscountPercent, maxDiscountPercent)
        }

        escAlign(bos, false)

        // With VAT included, a single right-aligned amount is printed. Without it, the base, the
        // VAT, a separator and the grand total (base + VAT) are printed.
        if (vatIncluded) {
            val totalAmountForThermal = fmtMoney(totalAmountRaw)
            escAlignRight(bos)
            lineCp1251SumLarge(bos, "$totalAmountForThermal   ")
            escAlign(bos, false)
        } else {
            // For rows that already carry the discount, VAT is quantity × priceOut × rate/100 with
            // the rate clamped to 0..100. For example, 2 × 10 at 20 % gives 4.
            val vatSumRaw = if (pricesAlreadyDiscounted) {
                rows.sumOf { r ->
                    val rate = r.vatRatePercent.coerceIn(0.0, 100.0)
                    val lineNet = r.quantity * r.priceOut
                    lineNet * (rate / 100.0)
                }
            } else {
                OrdersViewModel.orderVatTotal(rows, documentDiscountPercent, maxDiscountPercent)
            }
            val grandRaw = totalAmountRaw + vatSumRaw
            val grandFmt = fmtMoney(grandRaw)
            // Invoices label the base as tax base, and all other templates label it as the sum
            // without VAT.
            val baseLabel = if (templateType == ReceiptTemplateType.INVOICE) "Данъчна основа:" else "Сума без ДДС:"
            lineCp1251(bos, layout.labelValueLine(baseLabel, fmtMoney(totalAmountRaw)))
            lineCp1251(bos, layout.labelValueLine("", fmtMoney(vatSumRaw)))
            lineCp1251(bos, layout.fillLine('-'))
            escAlignRight(bos)
            lineCp1251SumLarge(bos, "$grandFmt   ")
            escAlign(bos, false)
        }
        lineCp1251(bos, "")

        // Забележка към поръчката — преди оператора.
        val noteLines = orderNote?.trim()?.takeIf { it.isNotEmpty() }?.let { layout.wrapNoteLines(it) }.orEmpty()
        if (noteLines.isNotEmpty()) {
            lineCp1251(bos, "Забележка:")
            noteLines.forEach { lineCp1251(bos, it) }
            lineCp1251(bos, "")
        }

        lineCp1251(bos, "Оператор: ${userName.trim()}")
        lineCp1251(bos, "")

        // printedAt lets callers fix the timestamp. Without it, the current local time is used.
        val ts = printedAt ?: LocalDateTime.now()
        val dateStr = ts.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        val timeStr = ts.format(DateTimeFormatter.ofPattern(""))
        escAlign(bos, true)
        lineCp1251(bos, "---  $dateStr    $timeStr  ---")
        escAlign(bos, false)

        appendPromoFooter(bos)
        bos.write(byteArrayOf())
        return bos.toByteArray()
    }

    /** `yyyy-MM-dd` → `dd.MM.yyyy`; празна стойност → `null`. */
    private fun fmtYmd(s: String?): String? {
        // Trims the value and keeps its first 10 characters, returning null when nothing is left.
        // Values with dashes at positions 4 and 7 are reordered to dd.MM.yyyy, and anything else
        // is returned as the truncated text.
        val t = s?.trim()?.take(10).orEmpty()
        if (t.isEmpty()) return null
        return if (t.length == 10 && t[4] == '-' && t[7] == '-') {
            t.substring(8, 10) + "." + t.substring(5, 7) + "." + t.substring(0, 4)
        } else t
    }

    /**
     * Редове за свободен текст на фискално устройство: заглавие с номер/дата, редове с артикули
     * (име, отстъпка, количество × цена = сума) и накрая сумите и платеното.
     */
    fun buildFiscalFreeTextLines(
        rows: List<OrderRow>,
        documentDiscountPercent: Double,
        maxDiscountPercent: Double,
        documentNumber: Int?,
        lineWidth: Int = 42,
        vatIncluded: Boolean = true,
        paidAmount: Double,
        documentTotal: Double,
        unpaidDebtBeforePayment: Double? = null,
        pricesAlreadyDiscounted: Boolean = false,
        isSettlementReceipt: Boolean = false,
        /** `yyyy-MM-dd` или `dd.MM.yyyy`. */
        documentDate: String? = null
    ): List<String> {
        // The header line "number/date" appears, centered over the full width and followed by a
        // blank line, only when documentNumber is positive.
        val layout = LineLayout(lineWidth)
        val out = mutableListOf<String>()
        formatFiscalDocumentHeaderLine(documentNumber, documentDate)?.let {
            out.add(layout.centerInFullWidth(it))
            out.add("")
        }
        // A separator goes before the first row, and each row ends with its own separator, so
        // exactly one separator lies between neighbouring rows.
        rows.forEachIndexed { index, row ->
            if (index == 0) out.add(layout.fillLine('-'))
            val namePrefix = ""
            // The name carries the VAT group and rate suffix from fiscalItemPrintName. Lot lines
            // come from appendOrderRowLotLines.
            layout.wrapName(namePrefix, fiscalItemPrintName(row)).forEach { out.add(it) }
            appendOrderRowLotLines(out, row)
            val effPct = if (pricesAlreadyDiscounted) {
                row.lineDiscountPercent.coerceIn(0.0, 100.0)
            } else {
                OrdersViewModel.effectiveDiscountPercent(
                    documentDiscountPercent,
                    row.lineDiscountPercent,
                    maxDiscountPercent
                )
            }
            val showDiscountLine = effPct > 0.0001
            val baseUnit = row.priceOut
            val unit = (if (pricesAlreadyDiscounted) {
                baseUnit
            } else if (showDiscountLine) {
                baseUnit * (1.0 - effPct / 100.0)
            } else {
                baseUnit
            }).let { RowMoney(it, row.quantity * it) }
            if (showDiscountLine) {
                // This path has no 99.999 guard. At 100 %, the division produces Infinity or NaN,
                // and both fail the finite check below, so no list price line is added.
                val listPrice = if (pricesAlreadyDiscounted) unit.unit / (1.0 - effPct / 100.0) else row.priceOut
                if (abs(listPrice) <= Double.MAX_VALUE && abs(listPrice - unit.unit) > 1e-4) {
                    out.add(
                        layout.rightAlignOriginalEnDashPercent(
                            fmtMoney(listPrice),
                            fmtDiscountPercentForPrint(effPct),
                            rightInset = 1
                        )
                    )
                }
            }
            // The measure is left out and one column is kept free on the right for the fiscal
            // layout.
            out.add(
                layout.rightAlignDetail(
                    fmtQty(row.quantity),
                    measureLabel(row.item),
                    fmtMoney(unit.unit),
                    fmtMoney(unit.lineTotal),
                    includeMeasure = false,
                    rightInset = 1
                )
            )
            out.add(layout.fillLine('-'))
        }
        // A settlement receipt prints only one total from documentTotal, clamped to at least 0,
        // and returns before the paid and remaining lines.
        if (isSettlementReceipt) {
            out.add(
                fiscalSettlementTotalLine(
                    label = "",
                    amount = documentTotal.coerceAtLeast(0.0),
                    lineWidth = lineWidth
                )
            )
            // Every returned line has its trailing spaces trimmed, including the right padding
            // added by centerInFullWidth.
            return out.map { it.trimEnd() }
        }
        // При неплатено задължение преди плащането — само задължение, платено и остатък.
        val prevDebt = unpaidDebtBeforePayment?.coerceAtLeast(0.0)
        // When unpaid debt existed before the payment, only the debt, the paid amount and the
        // remainder are printed. With a debt of 50 and a payment of 30, the remainder is 20. With
        // a payment of 60, the paid amount is capped at 50 and no remainder line appears.
        if (prevDebt != null && prevDebt > 1e-4) {
            out.add(compactMoneyLine("Неплатено задължение", prevDebt, lineWidth))
            val paid = paidAmount.coerceAtMost(prevDebt)
            val remaining = (prevDebt - paid).coerceAtLeast(0.0)
            out.add(compactMoneyLine("", paid, lineWidth))
            // A remainder of 0.009 or less counts as settled, so sub-cent leftovers print no line.
            if (remaining > 0.009) {
                out.add(compactMoneyLine("", remaining, lineWidth))
            }
            return out.map { it.trimEnd() }
        }
        // With VAT included, documentTotal is printed as passed in. Otherwise the net, VAT and
        // gross are recomputed from the rows and do not read documentTotal.
        if (vatIncluded) {
            out.add(compactMoneyLine("", documentTotal, lineWidth))
        } else {
            val net = if (pricesAlreadyDiscounted) {
                rows.sumOf { r -> r.quantity * r.priceOut }
            } else {
                OrdersViewModel.orderNetTotal(rows, documentDiscountPercent, maxDiscountPercent)
            }
            val vat = if (pricesAlreadyDiscounted) {
                rows.sumOf { r ->
                    val rate = r.vatRatePercent.coerceIn(0.0, 100.0)
                    r.quantity * r.priceOut * (rate / 100.0)
                }
            } else {
                OrdersViewModel.orderVatTotal(rows, documentDiscountPercent, maxDiscountPercent)
            }
            out.add(compactMoneyLine("Без ДДС", net, lineWidth))
            out.add(compactMoneyLine("", vat, lineWidth))
            out.add(compactMoneyLine("", net + vat, lineWidth))
        }
        // The paid amount is capped at documentTotal. A total of 100 with 120 paid shows 100 paid
        // and no remainder line.
        val paid = paidAmount.coerceAtMost(documentTotal)
        val remaining = (documentTotal - paid).coerceAtLeast(0.0)
        out.add(compactMoneyLine("", paid, lineWidth))
        if (remaining > 0.009) {
            out.add(compactMoneyLine("", remaining, lineWidth))
        }
        return out.map { it.trimEnd() }
    }

    /**
     * Builds "label: amount" with no alignment and cuts it to lineWidth when it is longer.
     */
    private fun compactMoneyLine(label: String, amount: Double, lineWidth: Int): String {
        val line = "$label: ${fmtMoney(amount)}"
        return if (line.length <= lineWidth) line else line.take(lineWidth)
    }

    /** Ред с обща сума: етикет вляво, сума вдясно, с отстъп 2 от двете страни. */
    fun fiscalSettlementTotalLine(label: String, amount: Double, lineWidth: Int): String =
        LineLayout(lineWidth).labelValueLine(
            label = "$label:",
            value = fmtMoney(amount),
            valueRightInset = 2,
            labelLeftInset = 2
        )

    /**
     * Unit price and line total of one row after discount, and after VAT removal where that
     * applies.
     */
    private data class RowMoney(val unit: Double, val lineTotal: Double)

    /** Подреждане на текст в колони с фиксирана ширина. */
    private class LineLayout(private val width: Int) {
        // Pads only on the left, using the floor of half the free space. With width 32, text "ABC"
        // gets 14 leading spaces. Text as wide as the line or wider is cut to the width.
        fun centerInWidth(text: String): String {
            val t = text.trim()
            if (t.isEmpty()) return ""
            if (t.length >= width) return t.take(width)
            val pad = (width - t.length) / 2
            return (" ".repeat(pad.coerceAtLeast(0)) + t)
        }

        /** Като [centerInWidth], но допълва с интервали и отдясно до пълната ширина. */
        fun centerInFullWidth(text: String): String {
            val t = text.trim()
            if (t.isEmpty()) return ""
            if (t.length >= width) return t.take(width)
            // Any odd leftover space goes to the right. With width 42 and 5 characters of text,
            // there are 18 spaces on the left and 19 on the right.
            val total = width - t.length
            val left = total / 2
            return " ".repeat(left) + t + " ".repeat(total - left)
        }

        /** Чупи текста на парчета с дължина [width]. */
        fun chunkToWidth(text: String): List<String> {
            // Cuts at exactly width characters without looking for word boundaries, and drops the
            // leading spaces of each following chunk. A 70-character text at width 32 gives chunks
            // of 32, 32 and 6 when no spaces fall at the cuts.
            var rest = text.trim()
            if (rest.isEmpty()) return emptyList()
            val out = mutableListOf<String>()
            while (rest.isNotEmpty()) {
                out.add(rest.take(width))
                rest = rest.drop(width).trimStart()
            }
            return out
        }

        fun fillLine(ch: Char): String = ch.toString().repeat(width)

        /** Наименование: първият ред с [prefix], следващите — по цялата ширина. */
        fun wrapName(prefix: String, name: String): List<String> {
            // The first line gets the width left after the prefix. With width 32 and prefix "12.
            // ", that is 28 characters, and the following lines use the full width.
            val firstMax = width - prefix.length
            // Under 8 free characters, prefix and name are joined and cut to one line, so the rest
            // of the name is lost.
            if (firstMax < 8) {
                // Твърде малко място след префикса — само се реже до ширината.
                val line = (prefix + name).take(width)
                return listOf(line)
            }
            val out = mutableListOf<String>()
            val trimmed = name.trim()
            // A blank name still outputs the prefix, with its trailing spaces removed, as a line
            // of its own.
            if (trimmed.isEmpty()) {
                out.add(prefix.trimEnd())
                return out
            }
            out.add(prefix + trimmed.take(firstMax))
            var remaining = trimmed.drop(firstMax).trimStart()
            while (remaining.isNotEmpty()) {
                out.add(remaining.take(width))
                remaining = remaining.drop(width).trimStart()
            }
            return out
        }

        /** Ред „количество, цена = сума“, подравнен вдясно; [rightInset] оставя място отдясно. */
        fun rightAlignDetail(
            qty: String,
            measure: String,
            unitPrice: String,
            lineGross: String,
            includeMeasure: Boolean = true,
            rightInset: Int = 0
        ): String {
            // The usable width is width minus the right inset, and never less than 1. Longer text
            // is cut from the right, and shorter text is left-padded to end at that column.
            val right = (width - rightInset.coerceAtLeast(0)).coerceAtLeast(1)
            val s = if (includeMeasure) {
                "$qty   $measure" + "" + "$unitPrice =   $lineGross"
            } else {
                "$qty" + "" + "$unitPrice = $lineGross"
            }
            return if (s.length >= right) s.take(right) else s.padStart(right)
        }

        /** Първоначална цена и процент отстъпка, подравнени вдясно. */
        fun rightAlignOriginalEnDashPercent(originalUnitPrice: String, percentForPrint: String, rightInset: Int = 0): String {
            // Uses the same right-alignment and truncation rule as rightAlignDetail.
            val right = (width - rightInset.coerceAtLeast(0)).coerceAtLeast(1)
            val middle = ""
            val s = "$originalUnitPrice$middle$percentForPrint %"
            return if (s.length >= right) s.take(right) else s.padStart(right)
        }

        /** Само процент отстъпка, подравнен вдясно. */
        fun rightAlignDashPercent(percentForPrint: String, rightInset: Int = 0): String {
            // Uses the same right-alignment and truncation rule as rightAlignDetail, with no price
            // before the percentage.
            val right = (width - rightInset.coerceAtLeast(0)).coerceAtLeast(1)
            val middle = ""
            val s = "$middle$percentForPrint %"
            return if (s.length >= right) s.take(right) else s.padStart(right)
        }

        /** Етикет вляво и стойност вдясно. */
        fun labelValueLine(label: String, value: String, valueRightInset: Int = 0, labelLeftInset: Int = 0): String {
            val leftPad = " ".repeat(labelLeftInset.coerceAtLeast(0))
            val l = label.trimEnd()
            val v = value.trim()
            // Both insets reduce the room for label and value. With width 42 and insets of 2 and
            // 2, label and value share 38 columns. A 10-character label and a 6-character value
            // then get a 22-space gap, and the line ends two columns before the edge.
            val right = (width - valueRightInset.coerceAtLeast(0) - labelLeftInset.coerceAtLeast(0)).coerceAtLeast(1)
            val gapLen = right - l.length - v.length
            // If label, one space and value do not fit, they are joined with a single space and
            // cut to the full width.
            if (l.length + v.length + 1 > right) {
                // Не се побира — реже се до ширината.
                return (leftPad + l + " " + v).take(width)
            }
            return leftPad + l + " ".repeat(gapLen.coerceAtLeast(1)) + v
        }

        /** Забележка: нормализира новите редове, пропуска празните части и чупи по [width]. */
        fun wrapNoteLines(note: String): List<String> {
            // CR LF and lone CR become LF before splitting, and a note that is empty after
            // trimming returns no lines.
            val normalized = note.trim()
                .replace("\r\n", "\n")
                .replace('\r', '\n')
            if (normalized.isEmpty()) return emptyList()
            val out = mutableListOf<String>()
            for (part in normalized.split(*charArrayOf())) {
                var rest = part.trim()
                if (rest.isEmpty()) continue
                while (rest.isNotEmpty()) {
                    out.add(rest.take(width))
                    rest = rest.drop(width).trimStart()
                }
            }
            return out
        }
    }

    /** Номер и дата на документа: `номер/дата` или само номер. */
    fun formatFiscalDocumentHeaderLine(documentNumber: Int?, documentDate: String?): String? {
        // Returns null when the number is missing or not positive. For number 17 with a parseable
        // date, it returns "17/dd.MM.yyyy", and without a date it returns just "17".
        val doc = documentNumber?.takeIf { it > 0 } ?: return null
        val dateLabel = formatReceiptDocumentDate(documentDate)
        return if (dateLabel != null) "$doc/$dateLabel" else "$doc"
    }

    /** Приема `yyyy-MM-dd` или `dd.MM.yyyy` и връща `dd.MM.yyyy`; иначе първите 10 символа. */
    fun formatReceiptDocumentDate(raw: String?): String? {
        // Blank input gives null. The first 10 characters are tried first as ISO yyyy-MM-dd and
        // then as dd.MM.yyyy. The second attempt parses and re-prints with the same pattern, which
        // acts as a validation step. If both fail, those 10 characters are returned unchanged.
        val t = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val head = t.take(10)
        return runCatching {
            val fmt = DateTimeFormatter.ofPattern("dd.MM.yyyy")
            LocalDate.parse(head).format(fmt)
        }.getOrElse {
            runCatching {
                val inFmt = DateTimeFormatter.ofPattern("dd.MM.yyyy")
                LocalDate.parse(head, inFmt).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
            }.getOrElse { head }
        }
    }

    /**
     * Тяло на кредитното известие като текстови редове.
     */
    fun buildCreditNotePlainTextLines(
        registration: RegistrationDTO?,
        rows: List<OrderRow>,
        documentDiscountPercent: Double,
        maxDiscountPercent: Double,
        userName: String,
        partnerCompanyName: String?,
        partnerBulstat: String?,
        partnerCity: String?,
        partnerAddress: String?,
        paperWidthMm: Int,
        vatIncluded: Boolean,
        pricesAlreadyDiscounted: Boolean = true,
        creditNoteNumber: String,
        relatedInvoiceNumber: String,
        relatedInvoiceDate: LocalDate,
        creditNoteDate: LocalDate = LocalDate.now(),
        paymentTypeName: String? = null,
        partnerTaxNo: String? = null,
        partnerMol: String? = null,
        /** Надпис под заглавието или празно. */
        copyLabel: String = "",
        /** `true` — ширина по колоните на фискалното устройство; `false` — според [paperWidthMm]. */
        forFiscalDevice: Boolean = true,
        /** Колони на фискалния принтер; без тях — според [paperWidthMm]. */
        fiscalPrintColumns: Int? = null
    ): List<String> {
        // For a fiscal device, the width comes from the given print columns, or from the 56- or
        // 79-column argument picked by paper width (below 79 mm uses 56). Otherwise the thermal
        // column rule of 32 or 48 applies.
        val width = if (forFiscalDevice) {
            if (fiscalPrintColumns != null) {
                FiscalFreeTextFormatter.innerTextColumnsForPrintColumns(fiscalPrintColumns)
            } else {
                FiscalFreeTextFormatter.innerTextColumns(if (paperWidthMm < 79) 56 else 79)
            }
        } else {
            lineColumnsForPaperWidthMm(paperWidthMm)
        }
        val layout = LineLayout(width)
        // The fiscal flag makes the writer center text over the full width, with padding on both
        // sides.
        val w = TextLineWriter(layout, forFiscalDevice)
        // Отстъп отдясно за сумите при фискално устройство.
        val amountRightInset = if (forFiscalDevice) 2 else 0

        // Реквизити на фирмата
        registration?.let { reg ->
            listOfNotNull(
                reg.company?.trim()?.takeIf { it.isNotEmpty() },
                reg.bulstat?.trim()?.takeIf { it.isNotEmpty() }?.let { "$it" },
                reg.taxNo?.trim()?.takeIf { it.isNotEmpty() }?.let { "$it" },
                reg.city?.trim()?.takeIf { it.isNotEmpty() }?.let { "$it" },
                reg.address?.trim()?.takeIf { it.isNotEmpty() }?.let { "$it" },
                reg.mol?.trim()?.takeIf { it.isNotEmpty() }?.let { "$it" }
            ).forEach { w.writeCentered(it) }
        }
        w.blank()

        w.writeCentered("КРЕДИТНО ИЗВЕСТИЕ")
        // The copy label gets its own centered line only when it is not blank.
        if (copyLabel.isNotBlank()) w.writeCentered(copyLabel)
        w.writeCentered("$creditNoteNumber")
        w.writeCentered("дата на дан. съб: ${fmtInvoiceDate(creditNoteDate)}")
        w.writeCentered("$relatedInvoiceNumber")
        w.writeCentered("${fmtInvoiceDate(relatedInvoiceDate)}")
        w.blank()

        // Клиент
        w.writeLeft("Клиент: ", partnerCompanyName)
        // Each partner field prints a line even when it is blank, because writeLeft turns null
        // into an empty value and still outputs the prefix.
        w.writeLeft("", partnerBulstat)
        w.writeLeft("", partnerTaxNo)
        w.writeLeft("", partnerCity)
        w.writeLeft("", partnerAddress)
        w.writeLeft("", partnerMol)
        w.blank()

        // pricesAlreadyDiscounted defaults to true for credit notes, so row prices are used as
        // they are unless the caller says otherwise.
        rows.forEachIndexed { rowIdx, row ->
            if (rowIdx == 0) w.write(layout.fillLine('-'))
            layout.wrapName("", itemPrintName(row.item)).forEach { w.write(it) }
            // vatIncluded is passed as salePricesIncludeVat, so the unit price and line total
            // printed here exclude VAT when the prices carry it.
            val m = row.rowMoneyExVat(documentDiscountPercent, maxDiscountPercent, pricesAlreadyDiscounted, vatIncluded)
            w.write(
                layout.rightAlignDetail(
                    fmtQty(row.quantity),
                    measureLabel(row.item),
                    fmtMoney(m.unit),
                    fmtMoney(m.lineTotal),
                    includeMeasure = !forFiscalDevice,
                    rightInset = if (forFiscalDevice) 1 else 0
                )
            )
            w.write(layout.fillLine('-'))
        }

        // ДДС по ставки
        val vatByRate = linkedMapOf<Double, Double>() // ставка → ДДС за ставката
        // The base is the sum of the ex-VAT line totals, and each rate collects line × rate/100.
        // Two 20 % rows of 10 and 5 give a base of 15, VAT of 3 and a total of 18.
        val baseTotal = rows.sumOf { row ->
            val m = row.rowMoneyExVat(documentDiscountPercent, maxDiscountPercent, pricesAlreadyDiscounted, vatIncluded)
            val rate = row.vatRatePercent.coerceIn(0.0, 100.0)
            if (rate > 1e-4) {
                vatByRate[rate] = (vatByRate[rate] ?: 0.0) + m.lineTotal * rate / 100.0
            }
            m.lineTotal
        }
        w.write(layout.labelValueLine("Данъчна основа:", fmtMoney(baseTotal), amountRightInset))
        val taxTotal = vatByRate.values.sum()
        w.write(layout.labelValueLine("", fmtMoney(taxTotal), amountRightInset))
        w.write(layout.fillLine('-'))
        w.write(layout.labelValueLine("", fmtMoney(baseTotal + taxTotal), amountRightInset))

        // Начин на плащане, ако е зададен
        paymentTypeName?.trim()?.takeIf { it.isNotEmpty() }?.let {
            // The payment line appears, after a blank line, only when a non-blank payment type
            // name is given.
            w.blank()
            w.write("Тип плащане: $it")
        }

        // Подписи
        w.blank()
        w.write("Получил: ..................")

        w.blank()
        val who = userName.trim()
        w.write("Съставил: ..............")
        // The signer's trimmed name is printed in parentheses, right-aligned under the signature
        // line.
        w.write(formatSignerNameLine(width, who))

        // Returns a copy of the collected lines, so later writes do not change the returned list.
        return w.lines
    }

    /** Брой символи на ред според ширината на хартията в мм. */
    fun lineColumnsForPaperWidthMm(paperWidthMm: Int): Int =
        when (paperWidthMm) {
            // Any width other than 56 or 57, including 0 or unusual values, gives 48 columns.
            56, 57 -> 32
            else -> 48
        }

    /**
     * buildEscPos uses this value to pick the title lines, the invoice base label and the
     * reprint-only discount line.
     */
    enum class ReceiptTemplateType {
        SALE,
        INVOICE,
        CREDIT_NOTE,
        STORNO,
        COMPLAINT_PROTOCOL,
        REPRINT_SALE
    }

    /** Събира текстовите редове на документ с ширината на [LineLayout]. */
    private class TextLineWriter(
        private val layout: LineLayout,
        /** `true` — фискално устройство. */
        private val fiscalDevice: Boolean = false
    ) {
        private val _lines = mutableListOf<String>()
        /**
         * Every read of lines builds a new snapshot list.
         */
        val lines: List<String> get() = _lines.toList()

        fun write(line: String) {
            _lines.add(line.trimEnd(*charArrayOf()))
        }

        fun blank() = write("")

        /** Центрира; за фискално устройство — с [LineLayout.centerInFullWidth]. */
        fun writeCentered(text: String) {
            // Long text is chunked to the width first, and each chunk is centered on its own line.
            layout.chunkToWidth(text).forEach {
                write(if (fiscalDevice) layout.centerInFullWidth(it) else layout.centerInWidth(it))
            }
        }

        fun writeLeft(prefix: String, value: String?) {
            // A null or blank value still writes the prefix line, because dashIfBlank yields an
            // empty value that wrapName turns into the trimmed prefix.
            layout.wrapName(prefix, dashIfBlank(value)).forEach { write(it) }
        }
    }

}
