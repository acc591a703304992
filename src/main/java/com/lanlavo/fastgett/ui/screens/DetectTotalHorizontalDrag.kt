/*
 * Turns a horizontal swipe on one open debt document into a request to open the payment dialog for
 * just that document. The drag detector resets a shared float on each drag start.
 * TotalDragAccumulator adds every horizontal delta to it, and PaymentOnSwipeThreshold reads the
 * sum when the finger lifts. The screen's state holders pass through unchanged to the payment
 * call.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal suspend fun PointerInputScope.detectTotalHorizontalDrag(
    doc: OpenDebtDoc,
    scope: CoroutineScope,
    postSaleHideListUntilPaymentDialog: MutableState<Boolean>,
    postSalePaymentFlow: MutableState<Boolean>,
    hadPaymentDialogSession: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    paymentDialogPaidPrefill: MutableState<String>,
    selectedDocs: MutableState<Set<Pair<Int, Int>>>,
    openDocs: MutableState<List<OpenDebtDoc>>,
    showPaymentDialog: MutableState<Boolean>
) {
    // One holder per call, shared so onDragEnd reads what onHorizontalDrag accumulated; each drag
    // starts it again from 0.
    val total = Ref.FloatRef()
    // This suspends for as long as the pointer input block runs. onDragCancel keeps the library
    // default, which does nothing, so a cancelled drag never opens payment.
    detectHorizontalDragGestures(
        onDragStart = { total.element = 0f },
        onDragEnd = PaymentOnSwipeThreshold(
            total,
            doc,
            scope,
            postSaleHideListUntilPaymentDialog,
            postSalePaymentFlow,
            hadPaymentDialogSession,
            snackbarHostState,
            paymentDialogPaidPrefill,
            selectedDocs,
            openDocs,
            showPaymentDialog
        ),
        onHorizontalDrag = TotalDragAccumulator(total)
    )
}
