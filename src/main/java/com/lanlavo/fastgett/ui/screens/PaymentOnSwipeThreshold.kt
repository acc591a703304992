/*
 * Decides at the end of a horizontal drag whether the swipe went far enough to start payment. The
 * drag total is compared by magnitude, so left and right swipes count alike. At or above the
 * threshold, it calls openPaymentFor with a one-document list and the shared state holders.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope

internal class PaymentOnSwipeThreshold(
    private val total: Ref.FloatRef,
    private val doc: OpenDebtDoc,
    private val scope: CoroutineScope,
    private val postSaleHideListUntilPaymentDialog: MutableState<Boolean>,
    private val postSalePaymentFlow: MutableState<Boolean>,
    private val hadPaymentDialogSession: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val paymentDialogPaidPrefill: MutableState<String>,
    private val selectedDocs: MutableState<Set<Pair<Int, Int>>>,
    private val openDocs: MutableState<List<OpenDebtDoc>>,
    private val showPaymentDialog: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // Deltas are signed pixels. For example, -50, -40 and -35 sum to -125, whose magnitude of
        // 125 is at least 120, so payment opens. A drag of +80 then -50 nets only 30 and does
        // nothing.
        if (abs(total.element) >= 120f) {
            scope.openPaymentFor(
                postSaleHideListUntilPaymentDialog = postSaleHideListUntilPaymentDialog,
                postSalePaymentFlow = postSalePaymentFlow,
                hadPaymentDialogSession = hadPaymentDialogSession,
                snackbarHostState = snackbarHostState,
                paymentDialogPaidPrefill = paymentDialogPaidPrefill,
                selectedDocs = selectedDocs,
                openDocs = openDocs,
                showPaymentDialog = showPaymentDialog,
                docs = listOf(doc)
            )
        }
    }
}
