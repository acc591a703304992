/*
 * Does exactly what finishSettlementWithoutPayment does: it passes the same fourteen arguments, in
 * the same order, to finishOperationWithoutPayment and adds nothing else.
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
 * The MutableState parameters are holders that the caller keeps, so any change the callee makes to
 * one of them is visible to the caller afterwards.
 */
suspend fun finishSettlementWithoutPaymentAlt(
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
    // Arguments go by position; because six flags share the type MutableState<Boolean>, a
    // reordering would still compile while mixing up which flag the callee reads and writes.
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
