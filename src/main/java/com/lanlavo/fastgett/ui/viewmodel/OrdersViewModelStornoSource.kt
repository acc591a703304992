/*
 * Finds and links the source sale for a storno or credit note, writes the deferred storno record,
 * and issues credit notes in Manager. fetchPartnerSaleOperationsForStorno lists a partner's sales
 * page by page, and buildStornoPickForSaleDocument turns one sale into a StornoCreditSalePickUi.
 * applyStornoSourceSaleSelectionInternal then stores that pick in _newOrderState, with the
 * quantities left after earlier returns. commitPendingStornoCreditToDatabase posts
 * pendingStornoCreditDbCommit and reads the new document number with documentNumberFromResponse.
 * Errors come back as message strings, Result failures or null, depending on the function.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.lanlavo.fastgett.data.model.CreateCreditNoteRequestDTO
import com.lanlavo.fastgett.data.model.InvoiceSaleRefDTO
import com.lanlavo.fastgett.data.model.OperationDTO
import com.lanlavo.fastgett.data.model.OperationType
import com.lanlavo.fastgett.data.model.isInvoiced
import com.lanlavo.fastgett.data.model.lineNetTotal
import com.lanlavo.fastgett.util.StornoPostSettlementPrint
import java.io.IOException
import java.time.LocalDate

/**
 * Out-of-line members of [OrdersViewModel]: the source sale of a storno / credit note, its
 * deferred database record and the credit note issued in Manager.
 */

/** Продажбите на партньора за периода (всички страници). */
suspend fun OrdersViewModel.fetchPartnerSaleOperationsForStorno(
    operationType: Int,
    partnerId: Int,
    objectId: Int,
    dateFrom: String,
    dateTo: String,
): List<OperationDTO> {
    val out = mutableListOf<OperationDTO>()
    var page = 1
    while (true) {
        // An objectId of zero or below is sent as null, so no object filter applies.
        val resp = api.getOperations(
            operationType, partnerId = partnerId, dateFrom = dateFrom, dateTo = dateTo,
            objectId = objectId.takeIf { it > 0 }, page = page,
        )
        // A failed page throws IOException, and the pages already read are discarded.
        if (!resp.isSuccessful) throw IOException("HTTP ${resp.code()} при зареждане на продажби.")
        val rows = resp.body().orEmpty()
        out += rows
        // Paging ends on a page shorter than 500. Pages of 500, 500 and 120 take three requests
        // and give 1,120 rows; a total that is an exact multiple of 500 costs one extra, empty
        // request.
        if (rows.size < 500) return out
        page++
    }
}

/**
 * Избор за сторно от продажбата [backendDocumentNumber]: сума, фактура, фискален бон и (при
 * [itemId] &gt; 0) цената и партидите на стоката. Без фискален бон продажбата се отказва, освен
 * при [allowUnresolvableReceipt].
 */
suspend fun OrdersViewModel.buildStornoPickForSaleDocument(
    backendDocumentNumber: Int,
    operationType: Int,
    itemId: Int,
    objectId: Int,
    allowUnresolvableReceipt: Boolean = false,
): Pair<StornoCreditSalePickUi?, String?> {
    val resp = api.getOperations(operationType, documentNumber = backendDocumentNumber, objectId = objectId.takeIf { it > 0 })
    if (!resp.isSuccessful) return null to "HTTP ${resp.code()} при зареждане на продажбата."
    // Only the lines that carry this document number are kept from the response.
    val lines = resp.body().orEmpty().filter { it.documentNumber == backendDocumentNumber }
    if (lines.isEmpty()) return null to "Продажба № $backendDocumentNumber не е намерена."
    // If the metadata call fails, meta stays null, which reads as no invoice.
    val meta = runCatching {
        api.getSaleDocumentsMeta(documentNumber = backendDocumentNumber).body()
            ?.firstOrNull { it.documentNumber == backendDocumentNumber }
    }.getOrNull()
    // Any failure of the fiscal bon lookup counts as no bon, so it blocks the pick unless
    // allowUnresolvableReceipt is set.
    val hasFiscalBon = runCatching {
        api.getSaleAcctsWithFiscalBon(listOf(backendDocumentNumber)).body()?.accts?.contains(backendDocumentNumber) == true
    }.getOrDefault(false)
    if (!hasFiscalBon && !allowUnresolvableReceipt) return null to StornoPostSettlementPrint.saleWithoutFiscalBonBlockedMessage()
    val first = lines.first()
    // Item price and lots are filled only when itemId is positive; otherwise itemUnitPrice is null
    // and itemSaleLots is empty.
    val itemLines = if (itemId > 0) lines.filter { it.itemId == itemId } else emptyList()
    return StornoCreditSalePickUi(
        documentNumber = backendDocumentNumber,
        operationType = first.operationType,
        docDate = first.date,
        userRealTime = first.userRealTime,
        totalSum = lines.sumOf { it.lineNetTotal() },
        invoiceNumber = meta?.invoiceNumber,
        hasInvoice = meta?.isInvoiced() == true,
        hasFiscalBon = hasFiscalBon,
        salePartnerId = first.partnerId,
        itemUnitPrice = itemLines.firstOrNull()?.priceOut,
        itemSaleLots = itemLines.map {
            SaleItemSearchLineLotUi(it.lot, it.lotId, it.endDate, it.lotProductionDate, it.serialNumber, it.storageLocation)
        },
    ) to null
}

/**
 * Свързва документа с избраната продажба; редовете ѝ стават основа за сторно. null — успех,
 * иначе съобщението за грешка.
 */
internal suspend fun OrdersViewModel.applyStornoSourceSaleSelectionInternal(pick: StornoCreditSalePickUi): String? {
    val resp = api.getOperations(pick.operationType, documentNumber = pick.documentNumber)
    if (!resp.isSuccessful) return "HTTP ${resp.code()} при зареждане на продажбата."
    val lines = resp.body().orEmpty().filter { it.documentNumber == pick.documentNumber }
    if (lines.isEmpty()) return "Продажба № ${pick.documentNumber} няма редове."
    // Earlier stornos and credit notes of this sale (src_doc_id) leave less of each line to return.
    val returned = listOf(OperationType.REFUND, OperationType.CREDIT_NOTE).flatMap { t ->
        api.getOperations(t, partnerId = lines.first().partnerId, dateFrom = lines.first().date).body().orEmpty()
    }.filter { it.srcDocId == pick.documentNumber }
        .groupBy { it.itemId to (it.lot ?: "NA") }.mapValues { (_, r) -> r.sumOf { it.quantity ?: 0.0 } }.toMutableMap()
    // The returned quantity for each (itemId, lot) key is used up line by line, in order. Lines of
    // 5 and 3 with the same key and 6 returned become 0 and 2. Returns are looked up only for the
    // sale's partner, from the sale's date onward.
    val left = lines.map { l ->
        val key = l.itemId to (l.lot ?: "NA")
        val take = minOf(returned[key] ?: 0.0, l.quantity ?: 0.0)
        returned[key] = (returned[key] ?: 0.0) - take
        l.copy(quantity = (l.quantity ?: 0.0) - take)
    }
    val cur = _newOrderState.value
    // Rows already picked survive only when the same single sale stays linked; picking another
    // sale clears them.
    val sameSource = cur.linkedStornoSourceDocumentNumbers == setOf(pick.documentNumber)
    // Linking a sale also marks the storno as not being a credit note.
    _newOrderState.value = cur.copy(
        selectedRows = if (sameSource) cur.selectedRows else emptyList(),
        linkedStornoSourceDocumentNumbers = setOf(pick.documentNumber),
        linkedStornoSourceDocuments = listOf(DeliveryRequestDocUi(pick.documentNumber, left)),
        stornoSourceSaleOperationType = pick.operationType,
        stornoSourceSaleInvoiceNumber = pick.invoiceNumber,
        stornoSourceSaleHasFiscalBon = pick.hasFiscalBon,
        stornoCreditIsCreditNote = false,
    )
    return null
}

/** Номерът на документа от отговора на Manager (`document_number` в обект или в масив). */
internal fun documentNumberFromResponse(text: String): Int? {
    // An array yields its first element with a non-null value. So
    // [{"document_number":0},{"document_number":42}] gives 0, which the final check then turns
    // into null.
    fun of(e: JsonElement?): Int? = when {
        e == null || e.isJsonNull -> null
        e.isJsonArray -> e.asJsonArray.firstNotNullOfOrNull { of(it) }
        e.isJsonObject -> e.asJsonObject.get("document_number")?.takeIf { it.isJsonPrimitive }?.asInt
        else -> null
    }
    // Unparsable text, or a non-numeric document_number, throws inside runCatching and gives null;
    // zero and negative numbers also give null.
    return runCatching { of(JsonParser.parseString(text)) }.getOrNull()?.takeIf { it > 0 }
}

/** Записва отложеното сторно / кредитно известие; връща номера на документа. */
internal suspend fun OrdersViewModel.commitPendingStornoCreditToDatabase(): Result<Int> {
    val pending = pendingStornoCreditDbCommit
        ?: return Result.failure(IllegalStateException("Няма отложен запис на сторно."))
    return runCatching {
        val resp = api.createOperation(pending.rows)
        // The text is read from the success or error body, which use then closes, and is kept for
        // the error message.
        val text = (if (resp.isSuccessful) resp.body() else resp.errorBody())?.use { it.string() }.orEmpty()
        if (!resp.isSuccessful) throw IOException("HTTP ${resp.code()} при запис: $text")
        val docNo = documentNumberFromResponse(text) ?: throw IOException("Manager не върна номер на документ.")
        // The pending record is cleared only after a document number is parsed, so any failure
        // above leaves it in place for another attempt. The number is then passed to
        // updateDeferredStornoCreditDocumentNumber.
        pendingStornoCreditDbCommit = null
        updateDeferredStornoCreditDocumentNumber(docNo)
        docNo
    }
}

/** Издава кредитно известие в Manager към фактурата на продажбата; null — не е издадено. */
internal suspend fun OrdersViewModel.performCreditNoteInvoiceIssue(
    partnerId: Int,
    objectId: Int,
    userId: Int,
    creditNoteDocumentNumber: Int,
    preferredPaymentTypeId: Int,
    relatedInvoiceNumber: String,
    sourceSaleDocumentNumber: Int,
): OrdersViewModel.CreditNoteIssueResult? {
    // A non-positive preferred payment type is sent as 1, the user also serves as operator, and
    // the credit note date is today's local date.
    val request = CreateCreditNoteRequestDTO(
        partnerId = partnerId,
        objectId = objectId,
        userId = userId,
        operatorId = userId,
        paymentType = preferredPaymentTypeId.takeIf { it > 0 } ?: 1,
        creditNote = InvoiceSaleRefDTO(operationType = OperationType.CREDIT_NOTE, documentNumber = creditNoteDocumentNumber),
        relatedInvoiceNumber = relatedInvoiceNumber,
        sourceSaleDocumentNumber = sourceSaleDocumentNumber,
        creditNoteDate = LocalDate.now().toString(),
    )
    // A thrown call, a non-successful status, an empty body or ok false all give null.
    val resp = runCatching { api.createCreditNote(request) }.getOrNull() ?: return null
    val body = resp.body()?.takeIf { resp.isSuccessful && it.ok } ?: return null
    return OrdersViewModel.CreditNoteIssueResult(body.creditNoteNumber)
}
