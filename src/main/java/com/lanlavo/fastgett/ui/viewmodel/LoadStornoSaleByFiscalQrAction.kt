/*
 * Finds sales to reverse (storno) from a fiscal receipt QR code. It parses the payload, then
 * merges matching documents from the offline cache with those from the backend, which is asked
 * only when the manager is reachable. It then builds a pick item for each document and reports the
 * outcome. Results and errors are delivered through the callbacks after switching to the Main
 * dispatcher.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.local.offline.OfflineFiscalSourceReceiptCache
import com.lanlavo.fastgett.data.model.FiscalSourceReceiptDTO
import com.lanlavo.fastgett.data.model.OperationType
import com.lanlavo.fastgett.util.FiscalReceiptQrParser

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Поиск продажи для сторно по QR фискального чека: кеш + сеть, сборка StornoCreditSalePickUi. */
internal class LoadStornoSaleByFiscalQrAction(
    private val qrPayload: String,
    private val model: OrdersViewModel,
    private val objectId: Int,
    private val onError: (String) -> Unit,
    private val onFound: (StornoCreditSalePickUi) -> Unit,
    private val onMultipleFound: (List<StornoCreditSalePickUi>) -> Unit,
) {
    suspend operator fun invoke() {
        try {
            val parsed = FiscalReceiptQrParser.parse(qrPayload)
            if (parsed == null) {
                withContext(Dispatchers.Main) { stornoSaleInvalidQrCallback(onError) }
                return
            }
            val ctx = model.appContext
            // Keyed by operation type and document number, so a document found both in the cache
            // and over the network appears once. The network copy replaces the cached value but
            // keeps the cached entry's position. Documents numbered zero or less are ignored.
            val allDtos = linkedMapOf<Pair<Int, Int>, FiscalSourceReceiptDTO>()
            ctx?.let { c ->
                OfflineFiscalSourceReceiptCache.findAllByReceiptQr(
                    appContext = c,
                    receiptId = parsed.receiptId,
                    receiptDate = parsed.receiptDate,
                ).forEach { dto ->
                    if (dto.documentNumber > 0) allDtos[Pair(dto.operationType, dto.documentNumber)] = dto
                }
            }
            // The backend is queried only when a context exists and the quick reachability check
            // passes; otherwise the cache hits alone are used.
            ctx?.let { c ->
                if (model.isManagerReachableQuick(c)) {
                    val resp = model.api.getSalesByFiscalReceiptQr(parsed.receiptId, parsed.receiptDate)
                    // A 404 counts as no backend matches. Any other failed status aborts with an
                    // HTTP error, even if the cache already found documents.
                    if (resp.isSuccessful) {
                        (resp.body() ?: emptyList()).forEach { dto ->
                            if (dto.documentNumber > 0) allDtos[Pair(dto.operationType, dto.documentNumber)] = dto
                        }
                    } else if (resp.code() != 404) {
                        withContext(Dispatchers.Main) { stornoSaleHttpErrorCallback(onError, resp) }
                        return
                    }
                }
            }
            // Neither source produced a document; ctx may still be null at this point.
            if (allDtos.isEmpty()) {
                withContext(Dispatchers.Main) { stornoSaleCacheCheckCallback(onError, ctx, model) }
                return
            }
            val found = mutableListOf<StornoCreditSalePickUi>()
            allDtos.values.forEach { dto ->
                // Операция без типа считается продажей (тип 2)
                val opType = if (dto.operationType > 0) dto.operationType else OperationType.SALE
                val (pick, pickErr) =
                    model.buildStornoPickForSaleDocument(
                        backendDocumentNumber = dto.documentNumber,
                        operationType = opType,
                        0,
                        objectId = objectId,
                        allowUnresolvableReceipt = true,
                    )
                if (pick != null) found.add(pick)
                else {
                    // A build error is shown only when it came from the sole candidate. With three
                    // candidates and one failing, the failure is dropped and two picks are
                    // offered.
                    if (allDtos.size == 1 && pickErr != null) {
                        withContext(Dispatchers.Main) { onError(pickErr) }
                        return
                    }
                }
            }
            if (found.isNotEmpty()) {
                // Newest document date comes first; for equal dates, the higher document number
                // comes first.
                val sorted = found.sortedWith(
                    compareByDescending<StornoCreditSalePickUi> { it.docDate }
                        .thenByDescending { it.documentNumber }
                )
                withContext(Dispatchers.Main) {
                    if (sorted.size == 1) onFound(sorted.first()) else onMultipleFound(sorted)
                }
            } else {
                // Candidates existed, but none of them produced a pick.
                withContext(Dispatchers.Main) { StornoSaleNotFoundAction(onError).invoke() }
            }
        } catch (e: Exception) {
            // Rethrown so that coroutine cancellation propagates instead of being reported to the
            // user as an error.
            if (e is CancellationException) throw e
            // Any other failure, including one from the network call, is reported through onError.
            withContext(Dispatchers.Main) { StornoSaleErrorAction(onError, e).invoke() }
        }
    }
}
