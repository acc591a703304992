/*
 * Recovers a storno whose fiscal print failed by printing a Z report, then finalizing the storno
 * as fiscal-only and settling the pending credit. Each failure writes a message to
 * settlementBlockingError and returns control through returnToStornoPaymentDialog. The
 * MutableState holders come from the caller and are shared with the UI, and the retry record is
 * cleared only after the Z report succeeds.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanlavo.fastgett.data.model.PaymentTypeDTO
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastgett.util.StornoSettlementPrintChoice
import java.util.concurrent.CancellationException

/**
 * Пуска Z отчет и повтаря фискалния печат на сторното.
 * При успех приключва чакащото разплащане, иначе връща към диалога за плащане.
 */
internal suspend fun recoverStornoFiscalPrintAfterZReportFailure(
    model: OrdersViewModel,
    retry: PendingStornoFiscalPrintRetry,
    objectId: Int,
    snackbarHostState: SnackbarHostState,
    stornoZReportRetryInProgress: MutableState<Boolean>,
    pendingStornoFiscalPrintRetry: MutableState<PendingStornoFiscalPrintRetry?>,
    settlementBlockingError: MutableState<String?>,
    pendingStornoCreditSettlement: MutableState<PendingStornoCreditSettlement?>,
    returnToStornoPaymentDialog: () -> Unit,
    settlePendingAfterSuccessfulPrint: suspend (PendingStornoCreditSettlement) -> Boolean,
    finishPaymentSuccess: suspend (recorded: Double, paymentType: PaymentTypeDTO?) -> Unit,
) {
    // Stays true only while the Z report call runs, so the UI can show progress.
    stornoZReportRetryInProgress.value = true
    val zResult = model.printFiscalZReportForSettlement()
    stornoZReportRetryInProgress.value = false
    // The retry record is kept here, so the user can try the Z report again.
    if (!zResult.isSuccess) {
        settlementBlockingError.value = zResult.exceptionOrNull()?.message ?: "Z отчетът не успя."
        returnToStornoPaymentDialog()
        return
    }

    pendingStornoFiscalPrintRetry.value = null
    settlementBlockingError.value = null
    // Read before finalizing, because a null value means there is nothing to settle and the flow
    // only returns to the dialog.
    val pending = pendingStornoCreditSettlement.value

    // Only finalizeStornoAfterSettlement is guarded, so errors thrown inside onSuccess reach the
    // caller.
    runCatching {
        model.finalizeStornoAfterSettlement(
            retry.stornoDocNo,
            retry.partnerId,
            objectId,
            StornoSettlementPrintChoice.FISCAL_STORNO_ONLY,
        )
    }.onSuccess {
        if (pending == null) {
            returnToStornoPaymentDialog()
            return@onSuccess
        }
        // The pending settlement is reused with the retried document number and fiscal-only
        // printing.
        val settled = settlePendingAfterSuccessfulPrint(
            pending.copy(
                stornoDocNo = retry.stornoDocNo,
                printChoice = StornoSettlementPrintChoice.FISCAL_STORNO_ONLY,
            )
        )
        if (!settled) {
            returnToStornoPaymentDialog()
            return@onSuccess
        }
        finishPaymentSuccess(retry.recorded, pending.paymentType)
        snackbarHostState.showSnackbar("Сторното е отпечатано.")
    }.onFailure { e ->
        if (e is CancellationException) throw e
        settlementBlockingError.value = e.message ?: "Грешка при повторен печат."
        returnToStornoPaymentDialog()
    }
}
