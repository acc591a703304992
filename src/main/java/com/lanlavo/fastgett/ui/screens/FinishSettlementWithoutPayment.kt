/*
 * Gives screen code a settlement-named entry point with no logic of its own: every piece of screen
 * state, the orders view model, the context and the device settlement preferences go unchanged to
 * finishOperationWithoutPayment.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.lanlavo.fastgett.data.model.PartnerDTO
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel

/**
 * The parameters are MutableState holders rather than plain values, so any change the callee makes
 * to them reaches the caller's state.
 */
suspend fun finishSettlementWithoutPayment(
    navController: NavController,
    snackbarHostState: SnackbarHostState,
    showPaymentDialog: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
    settlementBusyMessage: MutableState<String?>,
    posSettlementMode: MutableState<Boolean>,
    postSalePaymentFlow: MutableState<Boolean>,
    postSaleHideListUntilPaymentDialog: MutableState<Boolean>,
    hadPaymentDialogSession: MutableState<Boolean>,
    selectedPartner: MutableState<PartnerDTO?>,
    ordersViewModel: OrdersViewModel,
    context: Context,
    deviceSettlementPrefs: SharedPreferences,
    activeHandoffOperationType: MutableState<Int?>
) {
    // Arguments go by position, so their order must match the callee's parameter list; six are
    // MutableState<Boolean>, and swapping two of them would still compile but set the wrong flags.
    finishOperationWithoutPayment(
        navController,
        snackbarHostState,
        showPaymentDialog,
        isSubmitting,
        settlementBusyMessage,
        posSettlementMode,
        postSalePaymentFlow,
        postSaleHideListUntilPaymentDialog,
        hadPaymentDialogSession,
        selectedPartner,
        ordersViewModel,
        context,
        deviceSettlementPrefs,
        activeHandoffOperationType
    )
}
