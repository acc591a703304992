/*
 * Bundles every value the settlement dialog needs to finish a storno into one object that can be
 * run later as a suspend function. The constructor captures Compose state holders, the view model,
 * API service, navigation controller, preferences and snackbar host, and invoke hands each of
 * them, by the same name, to finishStornoFromSettlementDialog. The MutableState fields are
 * references, so any writes made during that call reach the same state the screen reads. Plain
 * values such as objectId, userId and selectedRows stay as they were when the object was built.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.lanlavo.fastgett.data.model.PartnerDTO
import com.lanlavo.fastgett.data.network.MicroinvestApiService
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastgett.util.StornoFiscalBonFormData

/**
 * Implements suspend () -> Unit, so a caller can launch it from a coroutine like any suspending
 * lambda. Build a new instance whenever a captured plain value, such as objectId, userId or
 * selectedRows, should change.
 */
internal class SettlementFinishStornoAction(
    private val pendingStornoCreditSettlement: MutableState<PendingStornoCreditSettlement?>,
    private val settlementBlockingError: MutableState<String?>,
    private val stornoFiscalUiHold: MutableState<Boolean>,
    private val settlementBusyMessage: MutableState<String?>,
    private val showStornoPostSettlementChoiceDialog: MutableState<Boolean>,
    private val showStornoFiscalBonDialog: MutableState<Boolean>,
    private val stornoFiscalBonForm: MutableState<StornoFiscalBonFormData?>,
    private val stornoFiscalBonError: MutableState<String?>,
    private val stornoFiscalReturnedToChannelPicker: MutableState<Boolean>,
    private val isSubmitting: MutableState<Boolean>,
    private val postSalePaymentFlow: MutableState<Boolean>,
    private val showPaymentDialog: MutableState<Boolean>,
    private val model: OrdersViewModel,
    private val objectId: Int,
    private val userId: Int,
    private val context: Context,
    private val pendingStornoFiscalPrintRetry: MutableState<PendingStornoFiscalPrintRetry?>,
    private val activeHandoffDocNo: MutableState<Int?>,
    private val activeHandoffOperationType: MutableState<Int?>,
    private val service: MicroinvestApiService,
    private val snackbarHostState: SnackbarHostState,
    private val selectedRows: List<OpenDebtDoc>,
    private val controller: NavController,
    private val posSettlementMode: MutableState<Boolean>,
    private val selectedPartner: MutableState<PartnerDTO?>,
    private val preferences: SharedPreferences,
    private val postSaleHideListUntilPaymentDialog: MutableState<Boolean>,
    private val hadPaymentDialogSession: MutableState<Boolean>,
) : suspend () -> Unit {
    // Runs on the caller's coroutine and neither switches dispatcher nor catches anything, so
    // exceptions and cancellation from the called function reach whoever launched it.
    override suspend fun invoke() {
        // Every argument is passed by name, so the order of constructor properties cannot swap two
        // states of the same type, such as the many MutableState<Boolean> flags. A rename on
        // either side must be mirrored here.
        finishStornoFromSettlementDialog(
            pendingStornoCreditSettlement = pendingStornoCreditSettlement,
            settlementBlockingError = settlementBlockingError,
            stornoFiscalUiHold = stornoFiscalUiHold,
            settlementBusyMessage = settlementBusyMessage,
            showStornoPostSettlementChoiceDialog = showStornoPostSettlementChoiceDialog,
            showStornoFiscalBonDialog = showStornoFiscalBonDialog,
            stornoFiscalBonForm = stornoFiscalBonForm,
            stornoFiscalBonError = stornoFiscalBonError,
            stornoFiscalReturnedToChannelPicker = stornoFiscalReturnedToChannelPicker,
            isSubmitting = isSubmitting,
            postSalePaymentFlow = postSalePaymentFlow,
            showPaymentDialog = showPaymentDialog,
            model = model,
            objectId = objectId,
            userId = userId,
            context = context,
            pendingStornoFiscalPrintRetry = pendingStornoFiscalPrintRetry,
            activeHandoffDocNo = activeHandoffDocNo,
            activeHandoffOperationType = activeHandoffOperationType,
            service = service,
            snackbarHostState = snackbarHostState,
            selectedRows = selectedRows,
            controller = controller,
            posSettlementMode = posSettlementMode,
            selectedPartner = selectedPartner,
            preferences = preferences,
            postSaleHideListUntilPaymentDialog = postSaleHideListUntilPaymentDialog,
            hadPaymentDialogSession = hadPaymentDialogSession,
        )
    }
}
