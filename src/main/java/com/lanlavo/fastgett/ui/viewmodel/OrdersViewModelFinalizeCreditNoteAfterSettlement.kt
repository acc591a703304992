/*
 * Finishes a credit note after payment settlement by validating the inputs, resolving the related
 * invoice number and source sale document, and optionally printing a fiscal storno receipt. For
 * the credit-note choice it then issues the credit note in Manager and prints it as text. It reads
 * and clears the view model's deferredSettlementReceiptPrint and
 * pendingStornoFiscalBonFormForSettlement, so earlier settlement steps must have set at least one
 * storno source. Every failure comes back as Result.failure, and only coroutine cancellation is
 * thrown.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.content.Context
import android.util.Log
import com.lanlavo.fastgett.util.StornoSettlementPrintChoice
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Приключва кредитното известие след плащането: при избор с фискален бон за сторно първо се отпечатва бонът,
 * а при [StornoSettlementPrintChoice.FISCAL_STORNO_AND_CREDIT_NOTE_FU] кредитното известие се издава в Manager.
 */
internal suspend fun OrdersViewModel.finalizeCreditNoteAfterSettlementCore(
    partnerId: Int,
    creditNoteDocumentNumber: Int,
    printChoice: StornoSettlementPrintChoice?,
    objectId: Int,
    userId: Int,
    paymentTypeId: Int
): Result<Unit> {
    // Non-positive partner or document numbers fail before any view model state is read.
    if (partnerId <= 0 || creditNoteDocumentNumber <= 0) {
        return Result.failure(IllegalArgumentException("Невалидни данни за кредитно известие."))
    }
    // A null choice fails rather than falling back to any print mode.
    val choice =
        printChoice ?: return Result.failure(IllegalStateException("Липсва избор за печат на сторно/КИ."))
    return try {
        val deferredPrint = deferredSettlementReceiptPrint
        val context = appContext
        val state = _newOrderState.value
        // Свързана фактура и изходен документ: от отложения печат, от състоянието или от запазените настройки.
        val (relatedInvNo, sourceSaleDocNo) = when {
            // The first source with a non-blank invoice number wins. For example, if the deferred
            // print has a blank invoice but the state holds "123" with linked documents {7}, the
            // pair is "123" to 7.
            deferredPrint?.relatedInvoiceNumber?.isNotBlank() == true ->
                deferredPrint!!.relatedInvoiceNumber.orEmpty() to deferredPrint.sourceSaleDocumentNumber
            state.stornoSourceSaleInvoiceNumber?.isNotBlank() == true ->
                state.stornoSourceSaleInvoiceNumber.orEmpty() to
                    (state.linkedStornoSourceDocumentNumbers.firstOrNull() ?: 0)
            context != null -> {
                // If the keys are missing, this fallback yields "" and 0.
                val printPrefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                printPrefs.getString("pending_cn_related_inv", "").orEmpty() to
                    printPrefs.getInt("pending_cn_source_sale_doc", 0)
            }
            else -> "" to 0
        }

        // At least one storno bon source must exist, and this check runs even for choices that
        // print no fiscal bon.
        if (deferredPrint == null &&
            pendingStornoFiscalBonFormForSettlement == null &&
            state.stornoFiscalBonForm == null
        ) {
            return Result.failure(IllegalStateException("Липсват данни за сторно фискален бон (сесията е празна)."))
        }
        // Only the Manager credit-note choice requires the invoice number, so other choices
        // continue with an empty one.
        if (choice == StornoSettlementPrintChoice.FISCAL_STORNO_AND_CREDIT_NOTE_FU && relatedInvNo.isBlank()) {
            return Result.failure(IllegalStateException("Липсва номер на свързаната фактура за кредитно известие."))
        }

        val needFiscalBon = choice.printsFiscalStorno()

        if (needFiscalBon) {
            withContext(Dispatchers.Main) {
                showStornoFiscalPreview(context)
            }
            delay(1_000)
            val stornoResult = printSettlementFiscalStorno(
                creditNoteDocumentNumber,
                partnerId,
                objectId,
                null
            )
            // This returns early without clearing the deferred print or the pending bon form, so a
            // retry can still find them.
            stornoResult.exceptionOrNull()?.let { err ->
                return Result.failure(
                    Exception(
                        err.message ?: "Грешка при сторно фискален бон.",
                        err
                    )
                )
            }
            val r = stornoResult.getOrThrow()
            // The receipt number is preferred, then the fiscal document number, and the result may
            // be empty.
            val bonDisplay =
                r.receiptNumber?.trim().orEmpty().ifBlank {
                    r.fiscalDocumentNumber?.trim().orEmpty()
                }
            Log.i("FastGett", "finalizeCreditNote storno OK msg=${r.message} bon=$bonDisplay")
            withContext(Dispatchers.Main) {
                showStornoFiscalBon(context, bonDisplay)
            }
        }

        // Choices without a Manager credit note end here after clearing the two session fields.
        // Persisted preferences are left untouched.
        if (choice != StornoSettlementPrintChoice.FISCAL_STORNO_AND_CREDIT_NOTE_FU) {
            deferredSettlementReceiptPrint = null
            pendingStornoFiscalBonFormForSettlement = null
            return Result.success(Unit)
        }

        // The second branch only matters when the pair came from state or preferences with 0. For
        // example, with sourceSaleDocNo = 0 and a deferred print holding 7, the result is 7.
        val stornoSrcDocForCn =
            when {
                sourceSaleDocNo > 0 -> sourceSaleDocNo
                deferredPrint != null && deferredPrint.sourceSaleDocumentNumber > 0 ->
                    deferredPrint.sourceSaleDocumentNumber
                else -> state.linkedStornoSourceDocumentNumbers.firstOrNull() ?: 0
            }
        val stornoRelInv =
            relatedInvNo.ifBlank { state.stornoSourceSaleInvoiceNumber }
        // The pending data is saved with a single source document before issuing. It is cleared
        // only at the end, after both issue and print succeed.
        persistPendingCreditNotePrefs(
            state.copy(
                linkedStornoSourceDocumentNumbers =
                    if (stornoSrcDocForCn > 0) setOf(stornoSrcDocForCn) else state.linkedStornoSourceDocumentNumbers,
                stornoSourceSaleInvoiceNumber = stornoRelInv
            ),
            creditNoteDocumentNumber
        )

        withContext(Dispatchers.Main) {
            showCreditNotePrintPreview(context)
        }
        // A null result means Manager did not issue the credit note, and nothing is cleared.
        val cnIssue = performCreditNoteInvoiceIssue(
            partnerId = partnerId,
            objectId = objectId,
            userId = userId,
            creditNoteDocumentNumber = creditNoteDocumentNumber,
            preferredPaymentTypeId = paymentTypeId,
            relatedInvoiceNumber = relatedInvNo,
            sourceSaleDocumentNumber = stornoSrcDocForCn
        ) ?: return Result.failure(
            IllegalStateException("Сторното е отпечатано, но КИ не се издаде в Manager (фактура $relatedInvNo).")
        )

        // A print failure after a successful issue keeps all pending and issued preferences and
        // session fields in place.
        printIssuedCreditNoteText(cnIssue.cnNo, relatedInvNo, paymentTypeId).exceptionOrNull()?.let { err ->
            return Result.failure(IllegalStateException("КИ ${cnIssue.cnNo} е издадено в Manager, но не е отпечатано: ${err.message}", err))
        }
        Log.i("FastGett", "finalizeCreditNote Manager CN=${cnIssue.cnNo} printed as text")
        // Cleanup runs only on the fully successful path.
        clearPendingCreditNotePrefs()
        clearIssuedCreditNoteInvoicePrefs()
        deferredSettlementReceiptPrint = null
        pendingStornoFiscalBonFormForSettlement = null
        Result.success(Unit)
    } catch (e: Exception) {
        // Cancellation is rethrown so a cancelled coroutine is never reported as an ordinary
        // failure.
        if (e is CancellationException) throw e
        Log.w("FastGett", "finalizeCreditNoteAfterSettlement: ${e.message}")
        Result.failure(e)
    }
}
