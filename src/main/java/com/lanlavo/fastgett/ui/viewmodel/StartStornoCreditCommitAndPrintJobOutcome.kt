/*
 * Runs the storno or credit-note settlement print job for OrdersViewModel and returns either the
 * document number, operation type and print choice, or a failure. The USB fiscal device warms up
 * on an IO coroutine while the operation type is resolved. That type comes from the deferred
 * pending record, or else from which document-number hint is present. When a database commit is
 * pending, the record is either printed and then committed, or committed and then finalized as a
 * credit note. With no pending commit, an existing document number is printed.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.util.Log
import com.lanlavo.fastgett.data.model.OperationType
import com.lanlavo.fastgett.util.StornoSettlementPrintChoice
import com.lanlavo.fiscal.FiscalDeviceService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * A hint counts as a document only when it is positive or exactly -1, so -1 gives true, while
 * null, 0 and -2 give false.
 */
private fun OrdersViewModel.hintLooksLikeDoc(hint: Int?): Boolean =
    hint != null && (hint > 0 || hint == -1)

internal suspend fun OrdersViewModel.startStornoCreditCommitAndPrintJobOutcome(
    creditNoteDocNoHint: Int?,
    stornoDocNoHint: Int?,
    printChoice: StornoSettlementPrintChoice,
    partnerId: Int,
    objectId: Int,
    userId: Int,
    paymentTypeId: Int,
    paymentTypeName: String,
    paymentMethod: Int
): Result<OrdersViewModel.StornoCreditPrintJobResult> = coroutineScope {
    // Warm-up starts before the operation type is resolved so that device preparation overlaps the
    // checks below, and it is awaited before any printing.
    val warmUpJob = async(Dispatchers.IO) {
        FiscalDeviceService.warmUpAfterUsbGranted(_application)
    }
    var docStorno = 0
    val peekedOp = peekDeferredStornoCreditOperationType()
    // The deferred record's type wins; otherwise a credit-note hint beats a storno hint, and with
    // no usable hint the type falls back to REFUND.
    var op = peekedOp ?: when {
        hintLooksLikeDoc(creditNoteDocNoHint) -> OperationType.CREDIT_NOTE
        hintLooksLikeDoc(stornoDocNoHint) -> OperationType.REFUND
        else -> OperationType.REFUND
    }
    val hadDbCommit = hasPendingStornoCreditDbCommit()
    var stornoPrinted = false
    // Either this print choice or a CREDIT_NOTE operation selects the commit-first credit-note
    // path, and it also forces CREDIT_NOTE into the returned result.
    val mustCommitAndCreditNoteFuFirst =
        printChoice == StornoSettlementPrintChoice.FISCAL_STORNO_AND_CREDIT_NOTE_FU || op == OperationType.CREDIT_NOTE

    warmUpJob.await()

    if (hadDbCommit) {
        val outcome = runCatching {
            if (!mustCommitAndCreditNoteFuFirst) {
                // Fiscal storno is printed first; the deferred DB record is written afterwards.
                finalizeStornoAfterSettlement(
                    -1,
                    partnerId,
                    objectId,
                    printChoice,
                    paymentMethod,
                    paymentTypeId,
                    clearStornoPendingStorage = false
                )
                // This is set only after finalizing returns, so a throw from the print leaves it
                // false and the failure message gets the "not printed, not recorded" prefix.
                stornoPrinted = true
                // Finalizing was told not to clear pending storage, so the deferred record must
                // still exist; if it is gone, no operation is created.
                if (!hasPendingStornoCreditDbCommit()) {
                    throw IllegalStateException(
                        "Липсва отложен запис след печат — отказ от createOperation."
                    )
                }
                // If the commit fails after a successful print, the error is rewrapped so that its
                // message says the receipt was printed but the database write failed.
                val committed = commitPendingStornoCreditToDatabase()
                committed.exceptionOrNull()?.let {
                    throw IllegalStateException(
                        "Сторно бонът е отпечатан, но записът в базата пропадна: " + it.message,
                        it
                    )
                }
                docStorno = committed.getOrThrow()
                // The type is peeked again after the commit, and the earlier op is kept if the
                // peek now returns null.
                op = peekDeferredStornoCreditOperationType() ?: op
                // Pending prefs and deferred print state are cleared only once both the print and
                // the commit have succeeded.
                clearPendingStornoPrefs()
                deferredSettlementReceiptPrint = null
                pendingStornoFiscalBonFormForSettlement = null
            } else {
                // On the commit-first path, a failed commit throws here, before the credit note is
                // finalized or printed.
                docStorno = commitPendingStornoCreditToDatabase().getOrThrow()
                op = peekDeferredStornoCreditOperationType() ?: op
                finalizeCreditNoteAfterSettlement(
                    partnerId = partnerId,
                    objectId = objectId,
                    userId = userId,
                    docNo = docStorno,
                    paymentType = paymentTypeId,
                    paymentTypeName = paymentTypeName,
                    printChoice = printChoice,
                    paymentMethod = paymentMethod
                ).getOrThrow()
            }
        }

        val failure = outcome.exceptionOrNull()
        if (failure != null) {
            // Best effort: cancel any open fiscal receipt and release the device.
            runCatching { fiscalDeviceService.emergencyCancelOpenReceipt() }
            runCatching { fiscalDeviceService.disconnect() }
            // A null or blank failure message is replaced by a generic storno printing-error text.
            val msg = failure.message?.takeIf { it.isNotBlank() } ?: "Грешка при печат на сторно."
            // The "not printed, not recorded" prefix is used only while a pending commit still
            // exists and the storno receipt was not printed.
            return@coroutineScope Result.failure(
                IllegalStateException(
                    if (pendingStornoCreditDbCommit != null && !stornoPrinted) {
                        "Сторно бонът НЕ е отпечатан. Операцията НЕ е записана. $msg"
                    } else {
                        msg
                    },
                    failure
                )
            )
        }
    } else {
        // The number comes from the matching hint, then from the deferred receipt, each used only
        // if positive; for example, a hint of -1 and a receipt number of 57 give 57.
        docStorno = if (op == OperationType.CREDIT_NOTE) {
            creditNoteDocNoHint?.takeIf { it > 0 }
                ?: deferredSettlementReceiptPrint?.documentNumber?.takeIf { it > 0 }
                ?: 0
        } else {
            stornoDocNoHint?.takeIf { it > 0 }
                ?: deferredSettlementReceiptPrint?.documentNumber?.takeIf { it > 0 }
                ?: 0
        }
        // A value of 0 means neither source supplied a number, so the device is released and
        // nothing is printed.
        if (docStorno <= 0) {
            runCatching { fiscalDeviceService.disconnect() }
            return@coroutineScope Result.failure(
                IllegalStateException("Липсва номер на документ за печат.")
            )
        }

        Log.i(
            "FastGett",
            "stornoPrintJob start op=$op doc=$docStorno choice=$printChoice"
        )
        if (mustCommitAndCreditNoteFuFirst) {
            finalizeCreditNoteAfterSettlement(
                partnerId = partnerId,
                objectId = objectId,
                userId = userId,
                docNo = docStorno,
                paymentType = paymentTypeId,
                paymentTypeName = paymentTypeName,
                printChoice = printChoice,
                paymentMethod = paymentMethod
            ).exceptionOrNull()?.let { return@coroutineScope Result.failure(it) }
        } else {
            // Here clearStornoPendingStorage keeps its default, and any exception from printing
            // becomes the returned failure.
            runCatching {
                finalizeStornoAfterSettlement(
                    docStorno,
                    partnerId,
                    objectId,
                    printChoice,
                    paymentMethod,
                    paymentTypeId
                )
            }.exceptionOrNull()?.let { return@coroutineScope Result.failure(it) }
        }
    }

    Log.i(
        "FastGett",
        "stornoPrintJob OK op=$op doc=$docStorno choice=$printChoice"
    )
    // The reported type is CREDIT_NOTE whenever the commit-first path applied; otherwise it is the
    // resolved op.
    Result.success(
        OrdersViewModel.StornoCreditPrintJobResult(
            docNo = docStorno,
            operationType = if (mustCommitAndCreditNoteFuFirst) OperationType.CREDIT_NOTE else op,
            printChoice = printChoice
        )
    )
}
