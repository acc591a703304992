/*
 * Settles a customer's selected open debt documents in one payment, then decides where the UI goes
 * next based on the mode flags held in the shared MutableState objects. First it turns each row
 * with something left to pay into a per-document settlement line. Outside POS mode, if the view
 * model reports a deferred storno credit print or a pending storno credit commit, the whole job is
 * handed to runPostStornoCreditSettlementIfNeeded. Otherwise it posts the payment through the API;
 * POS mode also prints a fiscal receipt for a sale row and opens a new POS sale. Every exit path,
 * including the early returns, goes through the finally block, which clears isSubmitting and the
 * busy message.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.lanlavo.fastgett.data.model.OperationType
import com.lanlavo.fastgett.data.model.PartnerDTO
import com.lanlavo.fastgett.data.model.PaymentTypeDTO
import com.lanlavo.fastgett.data.model.SettleDocumentRequestDTO
import com.lanlavo.fastgett.data.model.SettlePaymentsRequestDTO
import com.lanlavo.fastgett.data.network.MicroinvestApiService
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastgett.util.DebouncedNavBack
import com.lanlavo.fastgett.util.StornoFiscalBonFormData
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun submitPaymentFlow(
    selectedRows: List<OpenDebtDoc>,
    ordersViewModel: OrdersViewModel,
    amountToSettle: Double,
    partner: PartnerDTO,
    api: MicroinvestApiService,
    objectId: Int,
    userId: Int,
    snackbarHostState: SnackbarHostState,
    ctx: Context,
    navController: NavController,
    debouncedBack: DebouncedNavBack,
    posSettlementMode: MutableState<Boolean>,
    selectedType: MutableState<PaymentTypeDTO>,
    postSalePaymentFlow: MutableState<Boolean>,
    activeHandoffOperationType: MutableState<Int?>,
    activeHandoffDocNo: MutableState<Int?>,
    settlementBlockingError: MutableState<String?>,
    isSubmitting: MutableState<Boolean>,
    stornoFiscalUiHold: MutableState<Boolean>,
    settlementBusyMessage: MutableState<String?>,
    showStornoPostSettlementChoiceDialog: MutableState<Boolean>,
    showStornoFiscalBonDialog: MutableState<Boolean>,
    stornoFiscalBonForm: MutableState<StornoFiscalBonFormData?>,
    stornoFiscalBonError: MutableState<String?>,
    stornoFiscalReturnedToChannelPicker: MutableState<Boolean>,
    showPaymentDialog: MutableState<Boolean>,
    pendingStornoCreditSettlement: MutableState<PendingStornoCreditSettlement?>,
    selectedPartner: MutableState<PartnerDTO?>,
    prefs: SharedPreferences,
    postSaleHideListUntilPaymentDialog: MutableState<Boolean>,
    hadPaymentDialogSession: MutableState<Boolean>,
    scope: CoroutineScope,
) {
    try {
        // Rows whose payable amount is 0.0001 or less are dropped, so zero balances and rounding
        // noise never reach the server. For example, a payable 0.00005 is skipped, while 0.01
        // becomes a line for that amount.
        val settleDocs = selectedRows.filter { settlementPayableAmount(it.openAmount) > 0.0001 }.map {
            SettleDocumentRequestDTO(
                operationType = it.operationType,
                documentNumber = it.documentNumber,
                amount = settlementPayableAmount(it.openAmount),
            )
        }

        // This check is only made outside POS mode, and it is made before any API call. When it is
        // true, settlePayments below is never reached.
        val pushStornoChainThenSkipSalePrint =
            !posSettlementMode.value &&
                (
                    ordersViewModel.isDeferredStornoCreditSettlementPrint() ||
                        ordersViewModel.hasPendingStornoCreditDbCommit()
                    )
        if (pushStornoChainThenSkipSalePrint) {
            // Only documents with a positive number are forwarded to the storno path. Lines whose
            // documentNumber is 0 or negative are left out of settlementDocs there, even though
            // they stay in settleDocs.
            val numberedDocs = settleDocs.filter { it.documentNumber > 0 }
            runPostStornoCreditSettlementIfNeeded(
                ordersViewModel = ordersViewModel,
                selectedRows = selectedRows,
                postSalePaymentFlow = postSalePaymentFlow,
                activeHandoffOperationType = activeHandoffOperationType,
                activeHandoffDocNo = activeHandoffDocNo,
                settlementBlockingError = settlementBlockingError,
                isSubmitting = isSubmitting,
                stornoFiscalUiHold = stornoFiscalUiHold,
                settlementBusyMessage = settlementBusyMessage,
                showStornoPostSettlementChoiceDialog = showStornoPostSettlementChoiceDialog,
                showStornoFiscalBonDialog = showStornoFiscalBonDialog,
                stornoFiscalBonForm = stornoFiscalBonForm,
                stornoFiscalBonError = stornoFiscalBonError,
                stornoFiscalReturnedToChannelPicker = stornoFiscalReturnedToChannelPicker,
                showPaymentDialog = showPaymentDialog,
                userId = userId,
                objectId = objectId,
                ctx = ctx,
                navController = navController,
                snackbarHostState = snackbarHostState,
                pendingStornoCreditSettlement = pendingStornoCreditSettlement,
                posSettlementMode = posSettlementMode,
                selectedPartner = selectedPartner,
                prefs = prefs,
                postSaleHideListUntilPaymentDialog = postSaleHideListUntilPaymentDialog,
                hadPaymentDialogSession = hadPaymentDialogSession,
                scope = scope,
                amountToSettle = amountToSettle,
                partner = partner,
                paymentType = selectedType.value,
                settlementDocs = numberedDocs,
                fromPaymentDialogFlow = true,
            )
            // Returning here still runs the finally block, so isSubmitting and
            // settlementBusyMessage are reset when the delegated call returns.
            return
        }

        // The request amount is the amountToSettle total passed in; it is not recomputed from the
        // settleDocs lines. The date is today's local date in ISO form, for example 2024-03-05.
        val request = SettlePaymentsRequestDTO(
            partnerId = partner.id,
            objectId = objectId,
            userId = userId,
            amount = amountToSettle,
            paymentTypeId = selectedType.value.id,
            settlementDocuments = settleDocs,
            settlementDate = LocalDate.now().toString(),
        )
        val response = api.settlePayments(request)
        // Success needs both a 2xx code and a non-null body. A 2xx with an empty body falls into
        // the error branch and is reported with its status code.
        if (response.isSuccessful && response.body() != null) {
            if (!posSettlementMode.value) {
                // Outside POS mode no receipt is printed here. The post-sale flow hands off to
                // leaveAfterPostOperationSettlement, and any other case closes the dialog and goes
                // back one screen.
                if (postSalePaymentFlow.value) {
                    leaveAfterPostOperationSettlement(
                        prefs = prefs,
                        ordersViewModel = ordersViewModel,
                        ctx = ctx,
                        navController = navController,
                        postSalePaymentFlow = postSalePaymentFlow,
                        postSaleHideListUntilPaymentDialog = postSaleHideListUntilPaymentDialog,
                        hadPaymentDialogSession = hadPaymentDialogSession,
                        showPaymentDialog = showPaymentDialog,
                        settlementBusyMessage = settlementBusyMessage,
                        activeHandoffOperationType = activeHandoffOperationType,
                    )
                } else {
                    showPaymentDialog.value = false
                    debouncedBack.pop()
                }
                return
            }
            // Only the first SALE row gets a receipt, and it is printed for the full
            // amountToSettle. If no SALE row was selected, the code just closes the dialog and
            // goes back.
            val saleDoc = selectedRows.firstOrNull { it.operationType == OperationType.SALE }
            if (saleDoc != null) {
                settlementBusyMessage.value = "Печат на фискален бон…"
                val printResult = ordersViewModel.printPosFiscalReceiptAfterSettlement(
                    operationType = saleDoc.operationType,
                    documentNumber = saleDoc.documentNumber,
                    paymentMethod = selectedType.value.paymentMethod,
                    paymentTypeId = selectedType.value.id,
                    amount = amountToSettle,
                    paymentTypeName = selectedType.value.name,
                    userId = userId,
                    objectId = objectId,
                )
                if (printResult.isSuccess) {
                    settlementBusyMessage.value = "Затваряне…"
                    showPaymentDialog.value = false
                    // The new sale is prepared for the same partner before navigating, so the POS
                    // screen opens already set up for that partner.
                    ordersViewModel.preparePosNewSale(ctx, partner.id)
                    navController.navigate("new_operations/pos") {
                        // Pops back to the orders route but keeps it on the stack, and
                        // launchSingleTop stops a second copy of the POS screen from being pushed.
                        popUpTo("orders") { inclusive = false }
                        launchSingleTop = true
                    }
                } else {
                    // Uses the print failure's own message when it has one. Even when printing
                    // fails, the payment has already been settled, so the dialog still closes.
                    val detail = printResult.exceptionOrNull()?.message ?: "Грешка при фискален печат."
                    snackbarHostState.showSnackbar(detail)
                    showPaymentDialog.value = false
                    debouncedBack.pop()
                }
            } else {
                showPaymentDialog.value = false
                debouncedBack.pop()
            }
        } else {
            // Reading the error body can throw, so runCatching turns that case into an empty
            // string. The text is cut to 150 characters to keep the snackbar short.
            val err = runCatching { response.errorBody()?.string() ?: "" }.getOrDefault("")
            snackbarHostState.showSnackbar("Грешка при разплащане ${response.code()} ${err.take(150)}")
        }
    } catch (e: CancellationException) {
        // Cancellation is not reported to the user.
    } catch (e: Exception) {
        // Any other exception, such as a network failure from settlePayments, is shown with its
        // message or a generic fallback. Coroutine cancellation is caught just above and is not
        // shown.
        snackbarHostState.showSnackbar(e.message ?: "Грешка при разплащане.")
    } finally {
        // Runs on success, failure, cancellation and early return alike, so the submit button and
        // the busy overlay can never stay stuck on.
        isSubmitting.value = false
        settlementBusyMessage.value = null
    }
}
