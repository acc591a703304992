/*
 * Carries a storno or credit note from choosing the sale it reverses to the settlement screen and
 * the fiscal printer. The source sale is found by the receipt's QR code or from a month of the
 * partner's sales, and is then linked. loadStornoFiscalBonForm fills the storno bon form from the
 * original receipt. deferStornoCreditForSettlement sends nothing to the server: it keeps the rows,
 * the print request and the form in view-model fields and passes the amount on through
 * pendingSettlementAfterSale. The settlement clears that hand-off when it takes it, and the
 * credit-note text print reads the same state.
 */
package com.lanlavo.fastgett.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.lanlavo.fastgett.data.model.CreateOperationDTO
import com.lanlavo.fastgett.data.model.OperationType
import com.lanlavo.fastgett.util.FiscalDevicePreferences
import com.lanlavo.fastgett.util.OrderReceiptFormatter
import com.lanlavo.fastgett.util.StornoFiscalBonFormData
import com.lanlavo.fiscal.FiscalNonFiscalDocument
import com.lanlavo.fiscal.FiscalPrintResult
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Out-of-line members of [OrdersViewModel] for the settlement screen and for the storno / credit
 * note that the settlement prints.
 */

/** The hand-off from a saved sale, POS sale or storno has been taken by the settlement. */
fun OrdersViewModel.clearPendingSettlementAfterSale() {
    _newOrderState.value = _newOrderState.value.copy(pendingSettlementAfterSale = null)
}

/**
 * Picks the credit note (27) over the storno (34) in deferStornoCreditForSettlement; a credit note
 * then also needs the linked invoice number.
 */
fun OrdersViewModel.setStornoCreditIsCreditNote(creditNote: Boolean) {
    _newOrderState.value = _newOrderState.value.copy(stornoCreditIsCreditNote = creditNote)
}

/** Търси продажбата по QR кода на касовия бон (в viewModelScope). */
fun OrdersViewModel.loadStornoSaleByFiscalQr(
    qrPayload: String,
    objectId: Int,
    onError: (String) -> Unit,
    onFound: (StornoCreditSalePickUi) -> Unit,
    onMultipleFound: (List<StornoCreditSalePickUi>) -> Unit,
) {
    viewModelScope.launch { LoadStornoSaleByFiscalQrAction(qrPayload, this@loadStornoSaleByFiscalQr, objectId, onError, onFound, onMultipleFound)() }
}

/** Продажбите на избрания партньор за месеца преди [monthsAgo] месеца, най-новите първи. */
suspend fun OrdersViewModel.loadStornoSalesForMonth(monthsAgo: Int, objectId: Int): List<StornoCreditSalePickUi> {
    // Whole calendar month: monthsAgo 0 gives the first to the last day of this month, and 1 gives
    // all of the previous month.
    val first = LocalDate.now().minusMonths(monthsAgo.toLong()).withDayOfMonth(1)
    val partnerId = _newOrderState.value.selectedPartner?.id
    // An objectId of 0 or less is sent as null, so the query is not limited to one object.
    val resp = api.getSaleDocumentsMeta(
        objectId = objectId.takeIf { it > 0 }, userRealTimeFrom = first.toString(),
        userRealTimeTo = first.plusMonths(1).minusDays(1).toString(),
    )
    // A failed response throws here, so callers must catch it; an empty body gives an empty list.
    if (!resp.isSuccessful) throw java.io.IOException("HTTP ${resp.code()} при зареждане на продажби.")
    // With no partner selected, every sale of the month is kept. A null userRealTime sorts as an
    // empty string, which puts it last.
    return resp.body().orEmpty().filter { partnerId == null || it.partnerId == partnerId }.map {
        StornoCreditSalePickUi(
            it.documentNumber, it.operationType, it.date, it.userRealTime, it.total ?: 0.0, it.invoiceNumber, it.hasInvoice,
            it.hasFiscalBon, it.paymentTypeName, it.partnerId,
        )
    }.sortedByDescending { it.userRealTime.orEmpty() }
}

/** Свързва сторното с избраната продажба; [onResult] получава null или грешката. */
fun OrdersViewModel.applyStornoSourceSale(pick: StornoCreditSalePickUi, onResult: (String?) -> Unit) {
    viewModelScope.launch { runStornoFiscalQrResult(pick, onResult) }
}

/**
 * Данните на първоначалния касов бон за формата на сторно бона: УНП, номер и дата от Manager; при
 * липса — празна форма за ръчно попълване и предупреждение.
 */
suspend fun OrdersViewModel.loadStornoFiscalBonForm(onLoaded: (StornoFiscalBonFormData) -> Unit, onWarning: (String) -> Unit) {
    val s = _newOrderState.value
    // Priority of the form: first the one kept for the settlement, then the one in state, then an
    // empty form.
    val current = pendingStornoFiscalBonFormForSettlement ?: s.stornoFiscalBonForm ?: StornoFiscalBonFormData()
    val sourceDoc = s.linkedStornoSourceDocumentNumbers.firstOrNull()
    // Any failed or throwing request leaves receipt null, and the code falls back to the manual
    // form with a warning.
    val receipt = sourceDoc?.let { doc ->
        runCatching { api.getFiscalSourceReceipt(s.stornoSourceSaleOperationType ?: OperationType.SALE, doc).body() }.getOrNull()
    }
    // The UNP must split on '-' into exactly three parts, which fill the device number, operator
    // code and sale number. Any other shape keeps the current form.
    val unp = receipt?.unp?.split('-')
    if (receipt == null || unp == null || unp.size != 3) {
        stornoFiscalBonFormLoadedCallback(onLoaded, current, onWarning)
        return
    }
    // Characters 12 to 16 of a "yyyy-MM-dd HH:mm:ss" value are "HH:mm". When the time is missing,
    // "00:00" is used.
    val time = s.linkedStornoSourceDocuments.firstOrNull()?.lines?.firstOrNull()?.userRealTime?.drop(11)?.take(5)
    // Only the first 10 characters are parsed as an ISO date. If parsing fails, the form keeps its
    // current dateTime.
    val date = runCatching { LocalDate.parse(receipt.receiptDate.orEmpty().take(10)) }.getOrNull()
    notifyStornoFormLoaded(
        onLoaded,
        current.copy(
            deviceNumber = unp[0], operatorCode = unp[1], saleNumber = unp[2],
            receiptNumber = receipt.receiptId?.toString() ?: current.receiptNumber,
            dateTime = date?.let { "${it.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))} ${time ?: "00:00"}" } ?: current.dateTime,
        ),
    )
}

/**
 * Записът на сторното (34) или на кредитното известие (27) чака плащането: редовете се пазят за
 * запис след печата, а плащането се предава на разплащането. null — успех, иначе съобщение.
 */
fun OrdersViewModel.deferStornoCreditForSettlement(objectId: Int, userId: Int): String? {
    val s = _newOrderState.value
    // The checks run in order and return the first failing message; nothing is stored until all of
    // them pass.
    val partner = s.selectedPartner ?: return "Изберете партньор."
    if (s.selectedRows.isEmpty()) return "Няма редове за сторно."
    val sourceDoc = s.linkedStornoSourceDocumentNumbers.firstOrNull() ?: return "Изберете продажба за сторно."
    if (s.stornoCreditIsCreditNote && s.stornoSourceSaleInvoiceNumber.isNullOrBlank()) {
        return "Липсва номер на свързаната фактура за кредитно известие."
    }
    val op = if (s.stornoCreditIsCreditNote) OperationType.CREDIT_NOTE else OperationType.REFUND
    val maxPct = allowedMaxDiscountPercent(s)
    val now = LocalDateTime.now()
    val rows = s.selectedRows.map { r ->
        CreateOperationDTO(
            operationType = op, partnerId = partner.id, objectId = objectId, userId = userId, operatorId = userId,
            goodId = r.item.id, qtty = r.quantity, priceOut = r.priceOut, priceIn = r.priceIn,
            discount = OrdersViewModel.effectiveDiscountPercent(s.documentDiscountPercent, r.lineDiscountPercent, maxPct),
            vatRate = r.vatRatePercent, lot = r.lot, lotId = r.lotId, lotEndDate = r.lotEndDate, lotSerialNo = r.lotSerialNo,
            lotProductionDate = r.lotProductionDate, storageLocation = r.storageLocation,
            note = s.note.trim().takeIf { it.isNotEmpty() }, date = now.toLocalDate().toString(), srcDocId = sourceDoc,
            userRealTime = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
        )
    }
    // Amount after the effective discount: quantity 2, price 10 and discount 15 give 17.0.
    val total = rows.sumOf { it.qtty * it.priceOut * (1 - it.discount / 100.0) }
    // These three fields and the hand-off below are the only state this method sets; the
    // settlement relies on all of them together.
    pendingStornoCreditDbCommit = OrdersViewModel.PendingStornoCreditDbCommit(op, rows)
    // No document number exists yet, so both this request and the hand-off carry 0.
    deferredSettlementReceiptPrint = OrdersViewModel.DeferredSettlementReceiptPrint(op, 0, sourceDoc, s.stornoSourceSaleInvoiceNumber)
    pendingStornoFiscalBonFormForSettlement = s.stornoFiscalBonForm
    // Rounded to cents: 12.345 becomes 1234.5, rounds to 1235 and gives 12.35.
    _newOrderState.value = s.copy(
        pendingSettlementAfterSale = PendingSettlementAfterSale(op, 0, partner.id, Math.round(total * 100) / 100.0),
    )
    return null
}

/**
 * Кредитното известие, издадено в Manager, отпечатано като текст (нефискален бон) на фискалното
 * устройство: редовете на документа, партньорът и фактурата, към която е.
 */
internal suspend fun OrdersViewModel.printIssuedCreditNoteText(
    creditNoteNumber: String,
    relatedInvoiceNumber: String,
    paymentTypeId: Int,
): Result<FiscalPrintResult> = runCatching {
    val s = _newOrderState.value
    // Settings are read from appContext, or from the application when appContext is null. An
    // unconfigured device fails the Result with this message.
    val cfg = FiscalDevicePreferences.load(appContext ?: _application)?.takeIf { it.isConfigured() }
        ?: throw IllegalStateException("Фискалното устройство не е настроено.")
    val p = s.selectedPartner
    // The source sale's first line supplies the invoice date. A missing or unparsable date falls
    // back to today.
    val saleDate = s.linkedStornoSourceDocuments.firstOrNull()?.lines?.firstOrNull()?.date
    // The payment type name is fetched from the server; if that fails, the name is simply left
    // null.
    val lines = OrderReceiptFormatter.buildCreditNotePlainTextLines(
        registration = null, rows = s.selectedRows, documentDiscountPercent = s.documentDiscountPercent,
        maxDiscountPercent = allowedMaxDiscountPercent(s), userName = s.users.firstOrNull { it.id == s.currentUserId }?.name.orEmpty(),
        partnerCompanyName = p?.company, partnerBulstat = p?.bulstat, partnerCity = p?.city, partnerAddress = p?.address,
        paperWidthMm = 80, vatIncluded = s.vatIncluded, creditNoteNumber = creditNoteNumber,
        relatedInvoiceNumber = relatedInvoiceNumber,
        relatedInvoiceDate = runCatching { LocalDate.parse(saleDate.orEmpty().take(10)) }.getOrDefault(LocalDate.now()),
        paymentTypeName = runCatching { api.getPaymentTypes().body() }.getOrNull()?.firstOrNull { it.id == paymentTypeId }?.name,
        partnerTaxNo = p?.vatId, partnerMol = p?.mol, fiscalPrintColumns = cfg.printColumns,
    )
    // The device is rebound to this configuration before printing. Any exception becomes a failed
    // Result through runCatching.
    withContext(Dispatchers.IO) {
        fiscalDeviceService.rebindConfig(cfg)
        fiscalDeviceService.printNonFiscal(FiscalNonFiscalDocument(lines, cfg.printColumns))
    }
}
