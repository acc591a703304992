package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.util.StornoSettlementPrintChoice

/**
 * Prints the fiscal storno of a settlement when the chosen print option asks for it and,
 * after a successful print, optionally clears the pending storno session.
 * Other print options leave the session untouched.
 */
internal suspend fun OrdersViewModel.runFinalizeStornoAfterSettlement(
    stornoDocumentNumber: Int,
    partnerId: Int,
    objectId: Int?,
    printChoice: StornoSettlementPrintChoice?,
    paymentMethod: Int = 1,
    paymentTypeId: Int = 0,
    clearStornoPendingStorage: Boolean = true
) {
    // Besides positive numbers, -1 is also accepted. Zero and other negative numbers throw before
    // anything is printed.
    require(stornoDocumentNumber > 0 || stornoDocumentNumber == -1) { "Невалиден номер на сторно." }
    when (printChoice) {
        StornoSettlementPrintChoice.FISCAL_STORNO_ONLY,
        StornoSettlementPrintChoice.FISCAL_STORNO_AND_CREDIT_NOTE_FU -> {
            // getOrThrow rethrows a print failure, so the session is cleared only after a
            // successful print.
            printSettlementFiscalStorno(
                stornoDocumentNumber,
                partnerId,
                objectId,
                null
            ).getOrThrow()
        }
        else -> return
    }
    // Other print options, including null, return earlier and never reach this step.
    if (clearStornoPendingStorage) {
        clearPendingStornoPrefs()
        deferredSettlementReceiptPrint = null
        pendingStornoFiscalBonFormForSettlement = null
    }
}
