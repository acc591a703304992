/*
 * Runs a debt settlement screen. The user picks a partner, limited to those the server reports as
 * having open documents. That partner's unpaid sale and purchase documents are loaded, and the
 * chosen ones open a payment dialog prefilled with the rounded total due. When the orders view
 * model holds a pending hand-off from a just-finished sale or storno, the partner list is skipped
 * and the dialog opens at once for that single document. For a storno or credit note,
 * runPostStornoCreditSettlementIfNeeded stores a PendingStornoCreditSettlement and replaces the
 * payment dialog with a print-channel choice, optionally followed by the fiscal receipt form;
 * finishStornoFromSettlementDialog then prints, settles and leaves. All state lives in remembered
 * MutableState objects owned by SettlementScreen and passed by reference into the top-level
 * helpers, which write to them directly.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastgett.data.model.OperationType
import com.lanlavo.fastgett.data.model.PartnerDTO
import com.lanlavo.fastgett.data.model.PaymentTypeDTO
import com.lanlavo.fastgett.data.model.SettleDocumentRequestDTO
import com.lanlavo.fastgett.data.model.SettlePaymentsRequestDTO
import com.lanlavo.fastgett.data.network.MicroinvestApiService
import com.lanlavo.fastgett.ui.components.StornoPostSettlementChoiceDialog
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastgett.ui.viewmodel.clearPendingSettlementAfterSale
import com.lanlavo.fastgett.ui.viewmodel.commitPendingStornoCreditToDatabase
import com.lanlavo.fastgett.ui.viewmodel.loadStornoFiscalBonForm
import com.lanlavo.fastgett.ui.viewmodel.queryFiscalDeviceIdentifiers
import com.lanlavo.fastgett.ui.viewmodel.startStornoCreditCommitAndPrintJobOutcome
import com.lanlavo.fastgett.util.AppUserPreferences
import com.lanlavo.fastgett.util.StornoFiscalBonFormData
import com.lanlavo.fastgett.util.StornoPostSettlementPrint
import com.lanlavo.fastgett.util.StornoSettlementPrintChoice
import com.lanlavo.fastgett.util.rememberDebouncedNavBack
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Сумата за плащане по документ: остатъкът, закръглен до стотинка. */
internal fun settlementPayableAmount(openAmount: Double): Double = Math.round(openAmount * 100) / 100.0

/** Вид и „№“ на документ в списъка за плащане. */
internal fun opLabel(operationType: Int): String = when (operationType) {
    // Purchases, the two sale types, credit notes and refunds get fixed prefixes. Any other type
    // value n falls through to the generic label, with n shown in parentheses.
    OperationType.PURCHASE -> "Доставка №"
    OperationType.SALE, OperationType.SALE_ALT -> "Продажба №"
    OperationType.CREDIT_NOTE -> "Кредитно известие №"
    OperationType.REFUND -> "Сторно №"
    else -> "Документ ($operationType) №"
}

/** Плъзгане по ред на документ: отваря плащането за него. */
internal class DocPointerInputHandler(
    private val doc: OpenDebtDoc,
    private val scope: CoroutineScope,
    private val postSaleHideListUntilPaymentDialog: MutableState<Boolean>,
    private val postSalePaymentFlow: MutableState<Boolean>,
    private val hadPaymentDialogSession: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val paymentDialogPaidPrefill: MutableState<String>,
    private val selectedDocs: MutableState<Set<Pair<Int, Int>>>,
    private val openDocs: MutableState<List<OpenDebtDoc>>,
    private val showPaymentDialog: MutableState<Boolean>,
) : PointerInputEventHandler {
    /**
     * Hands every stored reference to detectTotalHorizontalDrag unchanged. Because these are the
     * screen's own MutableState objects, anything the drag handling writes is seen by the screen
     * on its next recomposition.
     */
    override suspend fun PointerInputScope.invoke() = detectTotalHorizontalDrag(
        doc, scope, postSaleHideListUntilPaymentDialog, postSalePaymentFlow, hadPaymentDialogSession,
        snackbarHostState, paymentDialogPaidPrefill, selectedDocs, openDocs, showPaymentDialog,
    )
}

/** Плащане на [docs]: избира ги и отваря диалога с дължимата сума. */
internal fun CoroutineScope.openPaymentFor(
    postSaleHideListUntilPaymentDialog: MutableState<Boolean>,
    postSalePaymentFlow: MutableState<Boolean>,
    hadPaymentDialogSession: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    paymentDialogPaidPrefill: MutableState<String>,
    selectedDocs: MutableState<Set<Pair<Int, Int>>>,
    openDocs: MutableState<List<OpenDebtDoc>>,
    showPaymentDialog: MutableState<Boolean>,
    docs: List<OpenDebtDoc>,
) {
    // Keeps only documents still present in openDocs, matched by the (operationType,
    // documentNumber) pair. A row that has since dropped out of the list is ignored rather than
    // paid.
    val open = docs.filter { d -> openDocs.value.any { it.operationType == d.operationType && it.documentNumber == d.documentNumber } }
    // Each document is rounded to two decimals before summing. For example, open amounts 12.346
    // and 7.5 give 12.35 + 7.5 = 19.85.
    val due = open.sumOf { settlementPayableAmount(it.openAmount) }
    // The 0.0001 margin absorbs floating-point residue, and a zero or negative total is treated as
    // nothing to pay. The snackbar is launched, and the function returns without waiting for it.
    if (open.isEmpty() || due <= 0.0001) {
        launch { showSettlementMessageSnackbar(snackbarHostState, "Няма неплатена сума.") }
        return
    }
    // Replaces the whole selection with the still-open documents only, dropping any stale keys the
    // caller passed.
    selectedDocs.value = open.map { it.operationType to it.documentNumber }.toSet()
    // The amount is formatted with the default locale, so it may come out as 19,85. The confirm
    // button turns a comma back into a dot before parsing.
    paymentDialogPaidPrefill.value = String.format("%.2f", due)
    // Clears the hand-off's list-hiding flag, so the document list renders again once this dialog
    // closes.
    postSaleHideListUntilPaymentDialog.value = false
    // Marks that a payment dialog was opened in this session, then shows it. The dialog reads its
    // prefill only when it enters composition.
    hadPaymentDialogSession.value = true
    showPaymentDialog.value = true
}

/** Край на плащането след продажба / сторно: предаването е поето, екранът се затваря. */
internal fun leaveAfterPostOperationSettlement(
    prefs: SharedPreferences,
    ordersViewModel: OrdersViewModel,
    ctx: Context,
    navController: NavController,
    postSalePaymentFlow: MutableState<Boolean>,
    postSaleHideListUntilPaymentDialog: MutableState<Boolean>,
    hadPaymentDialogSession: MutableState<Boolean>,
    showPaymentDialog: MutableState<Boolean>,
    settlementBusyMessage: MutableState<String?>,
    activeHandoffOperationType: MutableState<Int?>,
) {
    // The busy overlay shows the closing message while the flags below are reset and the screen is
    // popped.
    settlementBusyMessage.value = "Затваряне…"
    showPaymentDialog.value = false
    postSalePaymentFlow.value = false
    postSaleHideListUntilPaymentDialog.value = false
    hadPaymentDialogSession.value = false
    activeHandoffOperationType.value = null
    // Clearing the view model's pending hand-off matters here. The screen's start-up effect opens
    // the payment dialog whenever that hand-off is present, so leaving it set would replay the
    // same payment the next time the screen opens.
    ordersViewModel.clearPendingSettlementAfterSale()
    navController.popBackStack()
}

/** „Без плащане“: документът остава неплатен. */
internal suspend fun finishOperationWithoutPayment(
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
    activeHandoffOperationType: MutableState<Int?>,
) {
    // The submitting flag and the dialog are dropped first. In a hand-off flow the shared exit
    // also clears the pending hand-off; otherwise only the screen is popped, and no payment is
    // sent.
    isSubmitting.value = false
    showPaymentDialog.value = false
    if (postSalePaymentFlow.value) {
        leaveAfterPostOperationSettlement(
            deviceSettlementPrefs, ordersViewModel, context, navController, postSalePaymentFlow,
            postSaleHideListUntilPaymentDialog, hadPaymentDialogSession, showPaymentDialog, settlementBusyMessage,
            activeHandoffOperationType,
        )
    } else {
        navController.popBackStack()
    }
}

/**
 * Плащане на сторно / кредитно известие: изборът за печат (и формата на сторно бона) идват преди
 * записа, печата и плащането.
 */
internal fun runPostStornoCreditSettlementIfNeeded(
    ordersViewModel: OrdersViewModel,
    selectedRows: List<OpenDebtDoc>,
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
    userId: Int,
    objectId: Int,
    ctx: Context,
    navController: NavController,
    snackbarHostState: SnackbarHostState,
    pendingStornoCreditSettlement: MutableState<PendingStornoCreditSettlement?>,
    posSettlementMode: MutableState<Boolean>,
    selectedPartner: MutableState<PartnerDTO?>,
    prefs: SharedPreferences,
    postSaleHideListUntilPaymentDialog: MutableState<Boolean>,
    hadPaymentDialogSession: MutableState<Boolean>,
    scope: CoroutineScope,
    amountToSettle: Double,
    partner: PartnerDTO,
    paymentType: PaymentTypeDTO,
    settlementDocs: List<SettleDocumentRequestDTO>,
    fromPaymentDialogFlow: Boolean,
) {
    // The view model's deferred storno type takes priority, then the hand-off's type. REFUND is
    // the fallback when neither is known.
    val op = ordersViewModel.peekDeferredStornoCreditOperationType() ?: activeHandoffOperationType.value ?: OperationType.REFUND
    // A credit note offers exactly one print choice, and only when fiscal printing is available;
    // otherwise the list is empty.
    val choices = if (op == OperationType.CREDIT_NOTE) {
        listOf(StornoSettlementPrintChoice.FISCAL_STORNO_AND_CREDIT_NOTE_FU).takeIf { StornoPostSettlementPrint.canPrintFiscal(ctx) }.orEmpty()
    } else {
        // For a storno, the offered choices depend on the selected payment method and the payment
        // type's name.
        StornoPostSettlementPrint.openStornoDebtSettlementPrintChoices(ctx, paymentType.paymentMethod, paymentType.name)
    }
    // With no usable print channel the flow stops here. A blocking error is shown, nothing is
    // stored, and the payment dialog keeps its current state.
    if (choices.isEmpty()) {
        settlementBlockingError.value = StornoPostSettlementPrint.fiscalRequiredBlockedMessage()
        return
    }
    // A zero or negative hand-off number counts as no document.
    val docNo = activeHandoffDocNo.value?.takeIf { it > 0 }
    // The number goes into exactly one of the two document-number fields, depending on the type.
    // printChoice stays unset until the choice dialog fills it. settleAfterPrint is false for an
    // empty document list, and settleStornoDocs then reports success without calling the server.
    pendingStornoCreditSettlement.value = PendingStornoCreditSettlement(
        recorded = amountToSettle,
        creditNoteDocNo = docNo.takeIf { op == OperationType.CREDIT_NOTE },
        stornoDocNo = docNo.takeIf { op != OperationType.CREDIT_NOTE },
        partner = partner,
        paymentType = paymentType,
        settlementDocs = settlementDocs,
        openStornoPrintChoices = choices,
        settleAfterPrint = settlementDocs.isNotEmpty(),
    )
    // Records whether the flow came from the payment dialog. returnToStornoPaymentDialog clears
    // this hold when the user backs out.
    stornoFiscalUiHold.value = fromPaymentDialogFlow
    stornoFiscalBonError.value = null
    stornoFiscalReturnedToChannelPicker.value = false
    // The payment dialog is closed before the choice dialog opens, so the two are never shown
    // together.
    showPaymentDialog.value = false
    showStornoPostSettlementChoiceDialog.value = true
}

/** Плащането на избраните документи след отпечатано сторно; false — отказано. */
private suspend fun settleStornoDocs(
    service: MicroinvestApiService,
    pending: PendingStornoCreditSettlement,
    objectId: Int,
    userId: Int,
    settlementBlockingError: MutableState<String?>,
): Boolean {
    // Nothing to settle counts as success, so the caller goes on to leave the screen.
    if (!pending.settleAfterPrint) return true
    // runCatching turns a thrown network error into a failed Result instead of letting it escape
    // to the caller.
    val resp = runCatching {
        // The request carries today's date as LocalDate's ISO year-month-day text, along with the
        // pending amount, payment type and documents.
        service.settlePayments(
            SettlePaymentsRequestDTO(
                pending.partner.id, objectId, userId, pending.recorded, pending.paymentType.id, pending.settlementDocs,
                LocalDate.now().toString(),
            )
        )
    }
    // Success needs both a 2xx response and a non-null body. A thrown exception leaves getOrNull
    // null, so the check compares null with true and fails.
    val ok = resp.getOrNull()?.let { it.isSuccessful && it.body() != null } == true
    // The error text is a fixed prefix followed by the exception message or, for an HTTP failure,
    // the status code.
    if (!ok) settlementBlockingError.value = "Сторното е отпечатано, но плащането не е записано: " +
        (resp.exceptionOrNull()?.message ?: "HTTP ${resp.getOrNull()?.code()}")
    return ok
}

/** Записва и отпечатва сторното / кредитното известие по избора от диалозите, после плаща. */
internal suspend fun finishStornoFromSettlementDialog(
    pendingStornoCreditSettlement: MutableState<PendingStornoCreditSettlement?>,
    settlementBlockingError: MutableState<String?>,
    stornoFiscalUiHold: MutableState<Boolean>,
    settlementBusyMessage: MutableState<String?>,
    showStornoPostSettlementChoiceDialog: MutableState<Boolean>,
    showStornoFiscalBonDialog: MutableState<Boolean>,
    stornoFiscalBonForm: MutableState<StornoFiscalBonFormData?>,
    stornoFiscalBonError: MutableState<String?>,
    stornoFiscalReturnedToChannelPicker: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
    postSalePaymentFlow: MutableState<Boolean>,
    showPaymentDialog: MutableState<Boolean>,
    model: OrdersViewModel,
    objectId: Int,
    userId: Int,
    context: Context,
    pendingStornoFiscalPrintRetry: MutableState<PendingStornoFiscalPrintRetry?>,
    activeHandoffDocNo: MutableState<Int?>,
    activeHandoffOperationType: MutableState<Int?>,
    service: MicroinvestApiService,
    snackbarHostState: SnackbarHostState,
    selectedRows: List<OpenDebtDoc>,
    controller: NavController,
    posSettlementMode: MutableState<Boolean>,
    selectedPartner: MutableState<PartnerDTO?>,
    preferences: SharedPreferences,
    postSaleHideListUntilPaymentDialog: MutableState<Boolean>,
    hadPaymentDialogSession: MutableState<Boolean>,
) {
    // Both a pending settlement and its chosen print channel are required. Without either, the
    // call returns at once and leaves the busy state untouched.
    val pending = pendingStornoCreditSettlement.value ?: return
    val choice = pending.printChoice ?: return
    // Both dialogs close and any earlier error is cleared before printing starts, so the only
    // error shown afterwards is a fresh one.
    showStornoPostSettlementChoiceDialog.value = false
    showStornoFiscalBonDialog.value = false
    settlementBlockingError.value = null
    isSubmitting.value = true
    settlementBusyMessage.value = "Печат на сторно…"
    // The finally block clears the submitting flag and the busy overlay on every exit, including
    // the early returns below and any thrown exception.
    try {
        // The receipt form entered in the dialog is handed to the view model before the job
        // starts. With no form, the value the view model already holds is kept.
        stornoFiscalBonForm.value?.let { model.pendingStornoFiscalBonFormForSettlement = it }
        val outcome = model.startStornoCreditCommitAndPrintJobOutcome(
            pending.creditNoteDocNo, pending.stornoDocNo, choice, pending.partner.id, objectId, userId,
            pending.paymentType.id, pending.paymentType.name, pending.paymentType.paymentMethod,
        )
        // A failed outcome ends the run here. The pending settlement stays set, and the error is
        // shown in the blocking card.
        val error = outcome.exceptionOrNull()
        if (error != null) {
            // The device refused to open the storno receipt: a Z report and a reprint are offered.
            if (error.message?.contains("Отваряне сторно") == true && choice == StornoSettlementPrintChoice.FISCAL_STORNO_ONLY) {
                // The retry record uses -1 when the pending settlement has no storno number.
                pendingStornoFiscalPrintRetry.value = PendingStornoFiscalPrintRetry(pending.stornoDocNo ?: -1, pending.partner.id, pending.recorded)
            }
            // Falls back to a generic message when the error carries none.
            settlementBlockingError.value = error.message ?: "Грешка при печат на сторно."
            return
        }
        // The printed document's number replaces the hand-off number. It becomes null if the
        // outcome carries none.
        activeHandoffDocNo.value = outcome.getOrNull()?.docNo
        // If the print succeeded but the payment failed, the error set by settleStornoDocs stays
        // on screen and the pending settlement is kept.
        if (!settleStornoDocs(service, pending, objectId, userId, settlementBlockingError)) return
        // Only after both the print and the payment succeed is the pending state dropped and the
        // screen left.
        pendingStornoCreditSettlement.value = null
        stornoFiscalUiHold.value = false
        leaveAfterPostOperationSettlement(
            preferences, model, context, controller, postSalePaymentFlow, postSaleHideListUntilPaymentDialog,
            hadPaymentDialogSession, showPaymentDialog, settlementBusyMessage, activeHandoffOperationType,
        )
    } finally {
        isSubmitting.value = false
        settlementBusyMessage.value = null
    }
}

/** Документите на партньора с неплатен остатък (продажби и доставки). */
private suspend fun loadOpenDebtDocs(api: MicroinvestApiService, partnerId: Int, objectId: Int): List<OpenDebtDoc> =
    listOf(OperationType.SALE, OperationType.PURCHASE).flatMap { type ->
        api.getPayments(operationType = type, partnerId = partnerId).body().orEmpty()
            .filter { objectId <= 0 || it.objectId == null || it.objectId == objectId }
            .groupBy { it.documentNumber }
            .map { (no, rows) ->
                OpenDebtDoc(type, no, rows.sumOf { -it.mode * it.amount }, rows.firstOrNull { it.mode == -1 }?.date ?: rows.first().date)
            }
    }.filter { settlementPayableAmount(it.openAmount) > 0.0001 }.sortedBy { it.date.orEmpty() }

/**
 * Every piece of state below is created with remember. It survives recomposition but starts fresh
 * each time the screen enters composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettlementScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
    defaultObjectId: Int = 0,
) {
    val ctx = LocalContext.current
    val state by viewModel.newOrderState.collectAsState()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val debouncedBack = rememberDebouncedNavBack(navController)
    val prefs = remember { AppUserPreferences.prefs(ctx) }
    val api = viewModel.apiService
    // A document's hand-off (POS, storno) keeps the document's object; the main screen's route the chosen one.
    val objectId = remember { if (state.pendingSettlementAfterSale != null) state.selectedLocation?.id ?: defaultObjectId else defaultObjectId }
    // Unlike objectId, this is read from the collected state on every recomposition.
    val userId = state.currentUserId

    val selectedPartner = remember { mutableStateOf<PartnerDTO?>(null) }
    // Null means the open-partner ids were never loaded, as in a hand-off; the partner filter then
    // shows every partner. An empty set shows none.
    val openPartnerIds = remember { mutableStateOf<Set<Int>?>(null) }
    val partnerQuery = remember { mutableStateOf("") }
    val partnerGroupId = remember { mutableStateOf<Int?>(null) }
    val partnerSearchFocus = remember { FocusRequester() }
    val openDocs = remember { mutableStateOf<List<OpenDebtDoc>>(emptyList()) }
    // Selected documents are keyed by the (operationType, documentNumber) pair, the same key the
    // list, openPaymentFor and the dialogs match on.
    val selectedDocs = remember { mutableStateOf<Set<Pair<Int, Int>>>(emptySet()) }
    val paymentTypes = remember { mutableStateOf<List<PaymentTypeDTO>>(emptyList()) }
    // A default-constructed type stays selected until the payment types load. The first loaded
    // type then replaces it.
    val selectedType = remember { mutableStateOf(PaymentTypeDTO()) }
    val showPaymentDialog = remember { mutableStateOf(false) }
    val paymentDialogPaidPrefill = remember { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }
    val settlementBusyMessage = remember { mutableStateOf<String?>(null) }
    val settlementBlockingError = remember { mutableStateOf<String?>(null) }
    val posSettlementMode = remember { mutableStateOf(false) }
    val postSalePaymentFlow = remember { mutableStateOf(false) }
    // While this is true the document list is not rendered, so a hand-off shows only the payment
    // dialog over an empty content area.
    val postSaleHideListUntilPaymentDialog = remember { mutableStateOf(false) }
    val hadPaymentDialogSession = remember { mutableStateOf(false) }
    val activeHandoffOperationType = remember { mutableStateOf<Int?>(null) }
    val activeHandoffDocNo = remember { mutableStateOf<Int?>(null) }
    // Set when a storno print flow was started from the payment dialog, and cleared when the user
    // returns to that dialog.
    val stornoFiscalUiHold = remember { mutableStateOf(false) }
    val showStornoPostSettlementChoiceDialog = remember { mutableStateOf(false) }
    val showStornoFiscalBonDialog = remember { mutableStateOf(false) }
    val stornoFiscalBonForm = remember { mutableStateOf<StornoFiscalBonFormData?>(null) }
    val stornoFiscalBonError = remember { mutableStateOf<String?>(null) }
    val stornoFiscalBonLoading = remember { mutableStateOf(false) }
    val stornoFiscalReturnedToChannelPicker = remember { mutableStateOf(false) }
    val pendingStornoCreditSettlement = remember { mutableStateOf<PendingStornoCreditSettlement?>(null) }
    val pendingStornoFiscalPrintRetry = remember { mutableStateOf<PendingStornoFiscalPrintRetry?>(null) }
    // Disables the Z report retry button while a retry is running.
    val stornoZReportRetryInProgress = remember { mutableStateOf(false) }

    // Clears the previous selection at once and loads the partner's open documents in a coroutine.
    // A load failure shows a snackbar and leaves an empty list.
    fun selectPartner(p: PartnerDTO) {
        selectedPartner.value = p
        selectedDocs.value = emptySet()
        scope.launch {
            openDocs.value = runCatching { loadOpenDebtDocs(api, p.id, objectId) }
                .onFailure { showSettlementMessageSnackbar(snackbarHostState, it.message ?: "Грешка при зареждане.") }
                .getOrDefault(emptyList())
        }
    }

    // Keyed on Unit, this runs once each time the screen enters composition. It loads the catalog,
    // then the payment types, then either the hand-off or the open-partner ids, in that order.
    LaunchedEffect(Unit) {
        runCatching { viewModel.ensureSaleDeliveryCatalogLoaded(ctx) }
        // A failed call or null body gives an empty list, and the default payment type then stays
        // selected.
        paymentTypes.value = runCatching { api.getPaymentTypes(userId).body() }.getOrNull().orEmpty()
        paymentTypes.value.firstOrNull()?.let { selectedType.value = it }
        // The hand-off is read from the state as it stands when the effect starts.
        val handoff = state.pendingSettlementAfterSale
        if (handoff != null) {
            val source = PostSaleHandoffSource(
                partnerId = handoff.partnerId,
                docNo = handoff.documentNumber,
                amtStr = String.format("%.2f", handoff.amount),
                docOpType = handoff.operationType,
                posMode = state.orderDraftStyle == "pos",
                fromFreshHandoff = true,
            )
            // The partner comes from the catalog if present, else from the order's selected
            // partner when the id matches, else from a PartnerDTO built from the id alone.
            selectedPartner.value = state.partners.firstOrNull { it.id == source.partnerId }
                ?: state.selectedPartner?.takeIf { it.id == source.partnerId } ?: PartnerDTO(id = source.partnerId)
            // The single document is built locally with the full hand-off amount and today's date
            // instead of being loaded. It replaces the whole list.
            val doc = OpenDebtDoc(source.docOpType, source.docNo, handoff.amount, LocalDate.now().toString())
            openDocs.value = listOf(doc)
            posSettlementMode.value = source.posMode
            postSalePaymentFlow.value = true
            // The list stays hidden and the dialog opens directly, prefilled with the hand-off
            // amount formatted to two decimals.
            postSaleHideListUntilPaymentDialog.value = true
            activeHandoffOperationType.value = source.docOpType
            activeHandoffDocNo.value = source.docNo
            selectedDocs.value = setOf(doc.operationType to doc.documentNumber)
            paymentDialogPaidPrefill.value = source.amtStr
            hadPaymentDialogSession.value = true
            showPaymentDialog.value = true
        } else {
            // A failed call or null body yields an empty set. The partner list then shows the
            // no-open-partners message instead of every partner.
            openPartnerIds.value = runCatching { api.getOpenPartnersForObject(objectId).body()?.partnerIds?.toSet() }.getOrNull()
                ?: emptySet()
        }
    }

    // Does nothing without a partner. The rows to pay are read from the current selection.
    // isSubmitting is set before the coroutine starts, so the dialog buttons disable on this
    // frame.
    fun submitPayment(amount: Double) {
        val partner = selectedPartner.value ?: return
        val rows = openDocs.value.filter { (it.operationType to it.documentNumber) in selectedDocs.value }
        isSubmitting.value = true
        scope.launch {
            submitPaymentFlow(
                rows, viewModel, amount, partner, api, objectId, userId, snackbarHostState, ctx, navController, debouncedBack,
                posSettlementMode, selectedType, postSalePaymentFlow, activeHandoffOperationType, activeHandoffDocNo,
                settlementBlockingError, isSubmitting, stornoFiscalUiHold, settlementBusyMessage,
                showStornoPostSettlementChoiceDialog, showStornoFiscalBonDialog, stornoFiscalBonForm, stornoFiscalBonError,
                stornoFiscalReturnedToChannelPicker, showPaymentDialog, pendingStornoCreditSettlement, selectedPartner, prefs,
                postSaleHideListUntilPaymentDialog, hadPaymentDialogSession, scope,
            )
        }
    }

    // Rebuilt on every recomposition with the rows selected at that moment. The dialogs below
    // invoke it as finishStorno().
    val finishStorno = SettlementFinishStornoAction(
        pendingStornoCreditSettlement, settlementBlockingError, stornoFiscalUiHold, settlementBusyMessage,
        showStornoPostSettlementChoiceDialog, showStornoFiscalBonDialog, stornoFiscalBonForm, stornoFiscalBonError,
        stornoFiscalReturnedToChannelPicker, isSubmitting, postSalePaymentFlow, showPaymentDialog, viewModel, objectId, userId,
        ctx, pendingStornoFiscalPrintRetry, activeHandoffDocNo, activeHandoffOperationType, api, snackbarHostState,
        openDocs.value.filter { (it.operationType to it.documentNumber) in selectedDocs.value }, navController,
        posSettlementMode, selectedPartner, prefs, postSaleHideListUntilPaymentDialog, hadPaymentDialogSession,
    )
    // Used when the user backs out of the storno channel choice, and handed to the Z report retry.
    // It drops the hold and shows the payment dialog again.
    val returnToStornoPaymentDialog = {
        stornoFiscalUiHold.value = false
        showPaymentDialog.value = true
    }

    // The back arrow first returns from a partner's documents to the partner list. In a hand-off
    // flow, or when no partner is chosen, it leaves the screen.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(selectedPartner.value?.company?.takeIf { it.isNotBlank() } ?: "Разплащания") },
                navigationIcon = {
                    IconButton(onClick = {
                        if (selectedPartner.value != null && !postSalePaymentFlow.value) selectedPartner.value = null else debouncedBack.pop()
                    }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Any blocking error is pinned in a card above the content until some later step
            // clears it.
            settlementBlockingError.value?.let { err ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(err, color = MaterialTheme.colorScheme.error)
                        // The retry button appears only when a failed storno print left a retry
                        // record.
                        val retry = pendingStornoFiscalPrintRetry.value
                        if (retry != null) {
                            // The view model's pending storno commit is captured at click time and
                            // written back before committing, so the settlement callback records
                            // the lines held at the moment of the click.
                            Button(enabled = !stornoZReportRetryInProgress.value, onClick = {
                                val commit = viewModel.pendingStornoCreditDbCommit
                                scope.launch {
                                    // The settlement callback returns true only if the commit
                                    // succeeds (when one was captured) and the payment then
                                    // settles. Because of short-circuiting, a failed commit skips
                                    // the payment call.
                                    recoverStornoFiscalPrintAfterZReportFailure(
                                        viewModel, retry, objectId, snackbarHostState, stornoZReportRetryInProgress,
                                        pendingStornoFiscalPrintRetry, settlementBlockingError, pendingStornoCreditSettlement,
                                        returnToStornoPaymentDialog,
                                        settlePendingAfterSuccessfulPrint = { p ->
                                            // The reprint does not record the storno: the kept lines are recorded here.
                                            if (commit != null) viewModel.pendingStornoCreditDbCommit = commit
                                            (commit == null || viewModel.commitPendingStornoCreditToDatabase().isSuccess) &&
                                                settleStornoDocs(api, p, objectId, userId, settlementBlockingError)
                                        },
                                        finishPaymentSuccess = { _, _ ->
                                            pendingStornoCreditSettlement.value = null
                                            leaveAfterPostOperationSettlement(
                                                prefs, viewModel, ctx, navController, postSalePaymentFlow,
                                                postSaleHideListUntilPaymentDialog, hadPaymentDialogSession, showPaymentDialog,
                                                settlementBusyMessage, activeHandoffOperationType,
                                            )
                                        },
                                    )
                                }
                            }) { Text("Z отчет и повторен печат") }
                        }
                    }
                }
            }
            // With no partner the screen shows the picker. With a partner it shows the document
            // list, unless a hand-off is still hiding it.
            val partner = selectedPartner.value
            if (partner == null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = partnerQuery.value,
                        onValueChange = { partnerQuery.value = it },
                        label = { Text("Търсене на партньор") },
                        singleLine = true,
                        modifier = Modifier.weight(1f).focusRequester(partnerSearchFocus),
                    )
                    PartnerGroupFilterButton(state.partnerGroups, partnerGroupId, { partnerQuery.value = it }, partnerSearchFocus)
                    // Bulstat, VAT number or name looked up in the Manager; a known partner is opened.
                    TextButton(onClick = {
                        scope.launch {
                            // The lookup reports a found flag, a message and partner info. A
                            // partner found remotely but absent from the local catalog still ends
                            // in the message snackbar.
                            SettlementPartnerLookup(partnerQuery.value, { found, msg, info ->
                                val hit = info?.partnerId?.let { id -> state.partners.firstOrNull { it.id == id } }
                                if (found && hit != null) selectPartner(hit) else scope.launch { showSettlementMessageSnackbar(snackbarHostState, msg) }
                            }, api)()
                        }
                    }) { Text("Справка") }
                }
                val ids = openPartnerIds.value
                val q = partnerQuery.value.trim().lowercase()
                // A partner passes when it is among the open ids (or the ids are not loaded),
                // matches the trimmed lower-case query, and is in the chosen group. Company is
                // matched by case-insensitive substring, Bulstat by plain substring, and code only
                // by exact case-insensitive match. So query ' ab1 ' finds code AB1 but not AB12.
                val partners = state.partners.filter { p ->
                    (ids == null || p.id in ids) && (q.isEmpty() || p.company.lowercase().contains(q) ||
                        p.bulstat.orEmpty().contains(q) || p.code.orEmpty().lowercase() == q) && partnerInGroup(state.partnerGroups, partnerGroupId.value, p)
                }
                // The message appears only after the open-partner ids are known and the filter
                // leaves nothing.
                if (ids != null && partners.isEmpty()) Text("Няма партньори с неплатени документи.")
                val row = PartnerItemContent(partners, ::selectPartner)
                LazyColumn(Modifier.weight(1f)) { items(partners.size) { i -> row(this, i) } }
            } else if (!postSaleHideListUntilPaymentDialog.value) {
                if (openDocs.value.isEmpty()) Text("Няма неплатени документи.")
                val row = DocItemContent(
                    openDocs.value, scope, selectedDocs, postSaleHideListUntilPaymentDialog, postSalePaymentFlow,
                    hadPaymentDialogSession, snackbarHostState, paymentDialogPaidPrefill, openDocs, showPaymentDialog,
                )
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Keys have the form t_n for type t and number n. Pairs are unique within the
                    // list, since loaded documents are grouped by number within each type. This
                    // matters because LazyColumn rejects duplicate keys.
                    items(openDocs.value.size, key = DocKeyLookup({ "${it.operationType}_${it.documentNumber}" }, openDocs.value)) { i ->
                        row(this, i)
                    }
                }
                // Pays the selected rows through openPaymentFor, which checks them against the
                // list again and refuses a zero total.
                Button(
                    enabled = selectedDocs.value.isNotEmpty() && !isSubmitting.value,
                    onClick = {
                        scope.openPaymentFor(
                            postSaleHideListUntilPaymentDialog, postSalePaymentFlow, hadPaymentDialogSession, snackbarHostState,
                            paymentDialogPaidPrefill, selectedDocs, openDocs, showPaymentDialog,
                            openDocs.value.filter { (it.operationType to it.documentNumber) in selectedDocs.value },
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Плащане на избраните") }
            }
        }
        // The busy overlay is placed after the column in the scaffold content, so it is drawn over
        // the list with a translucent dark backdrop.
        settlementBusyMessage.value?.let { msg ->
            Box(Modifier.fillMaxSize().background(Color(0x66000000)), contentAlignment = Alignment.Center) {
                Card { Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.padding(end = 12.dp))
                    Text(msg)
                } }
            }
        }
    }

    // The dialog leaves composition when hidden, so each opening starts with fresh dialog state.
    if (showPaymentDialog.value) {
        // The title total is recomputed from the current selection on every recomposition. It uses
        // the same per-document rounding as openPaymentFor.
        val due = openDocs.value.filter { (it.operationType to it.documentNumber) in selectedDocs.value }
            .sumOf { settlementPayableAmount(it.openAmount) }
        // The editable amount copies the prefill once, when the dialog appears. Later prefill
        // changes do not reach a dialog that is already open.
        val paidText = remember { mutableStateOf(paymentDialogPaidPrefill.value) }
        AlertDialog(
            onDismissRequest = { if (!isSubmitting.value) showPaymentDialog.value = false },
            title = { Text("Плащане: %.2f".format(due)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // One radio row per payment type. Selection compares ids, so a reloaded list
                    // keeps the choice when the ids match.
                    paymentTypes.value.forEach { t ->
                        Row(
                            Modifier.fillMaxWidth().clickable { selectedType.value = t },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(selected = selectedType.value.id == t.id, onClick = { selectedType.value = t })
                            Text(t.name)
                        }
                    }
                    // pointerInput is keyed on the due amount, so the tap handler restarts with
                    // the new total whenever the selection changes.
                    OutlinedTextField(
                        value = paidText.value,
                        onValueChange = { paidText.value = it },
                        label = { Text("Платена сума") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().pointerInput(due, SettlementPaidTextTap(false, due, paidText)),
                    )
                    // POS receipts and a storno waiting for its print always go through the payment.
                    if (!posSettlementMode.value && !viewModel.isDeferredStornoCreditSettlementPrint()) {
                        // Disabled while a submission is running.
                        TextButton(enabled = !isSubmitting.value, onClick = {
                            scope.launch {
                                finishSettlementWithoutPayment(
                                    navController, snackbarHostState, showPaymentDialog, isSubmitting, settlementBusyMessage,
                                    posSettlementMode, postSalePaymentFlow, postSaleHideListUntilPaymentDialog,
                                    hadPaymentDialogSession, selectedPartner, viewModel, ctx, prefs, activeHandoffOperationType,
                                )
                            }
                        }) { Text("без плащане") }
                    }
                }
            },
            confirmButton = {
                Button(enabled = !isSubmitting.value, onClick = {
                    val amount = paidText.value.trim().replace(',', '.').toDoubleOrNull()
                    if (amount == null || amount.isNaN() || amount <= 0.0) {
                        // The text is trimmed and a comma is read as a dot, so 12,50 pays 12.5.
                        // Unparsable text, NaN, zero or a negative value ends up here. No upper
                        // bound against the due total is checked.
                        scope.launch { showInvalidAmountSnackbar(snackbarHostState) }
                    } else {
                        submitPayment(amount)
                    }
                }) { Text("Плати") }
            },
            dismissButton = {
                TextButton(enabled = !isSubmitting.value, onClick = { showPaymentDialog.value = false }) { Text("Отказ") }
            },
        )
    }

    // Picking a channel stores it on the pending settlement. Channels that need the fiscal receipt
    // form open that form, loading it only if none is cached; the others go straight to
    // finishStorno. Dismissing returns to the payment dialog.
    if (showStornoPostSettlementChoiceDialog.value) {
        StornoPostSettlementChoiceDialog(
            choices = pendingStornoCreditSettlement.value?.openStornoPrintChoices.orEmpty(),
            onChoose = { choice ->
                pendingStornoCreditSettlement.value = pendingStornoCreditSettlement.value?.copy(printChoice = choice)
                showStornoPostSettlementChoiceDialog.value = false
                if (choice.requiresStornoFiscalForm()) {
                    stornoFiscalBonError.value = null
                    showStornoFiscalBonDialog.value = true
                    if (stornoFiscalBonForm.value == null) {
                        stornoFiscalBonLoading.value = true
                        scope.launch {
                            viewModel.loadStornoFiscalBonForm(
                                onLoaded = { stornoFiscalBonForm.value = it },
                                onWarning = { stornoFiscalBonError.value = it },
                            )
                            // The loading flag is cleared after loadStornoFiscalBonForm returns,
                            // whichever callback it used.
                            stornoFiscalBonLoading.value = false
                        }
                    }
                } else {
                    scope.launch { finishStorno() }
                }
            },
            onDismiss = {
                showStornoPostSettlementChoiceDialog.value = false
                returnToStornoPaymentDialog()
            },
        )
    }

    // Dismissing this form reopens the channel picker and marks that the user came back to it.
    // Confirming validates the form first.
    if (showStornoFiscalBonDialog.value) {
        StornoFiscalBonDialog(
            form = stornoFiscalBonForm.value ?: StornoFiscalBonFormData(),
            error = stornoFiscalBonError.value,
            loading = stornoFiscalBonLoading.value,
            onFormChange = { stornoFiscalBonForm.value = it },
            onReadDevice = {
                stornoFiscalBonLoading.value = true
                scope.launch {
                    // The device query runs on the IO dispatcher. Each id it reads replaces the
                    // form's value only when non-null, so otherwise what the user typed is kept.
                    val ids = withContext(Dispatchers.IO) { viewModel.queryFiscalDeviceIdentifiers() }
                    val f = stornoFiscalBonForm.value ?: StornoFiscalBonFormData()
                    stornoFiscalBonForm.value = f.copy(
                        fiscalMemoryNumber = ids.fiscalMemoryNumber ?: f.fiscalMemoryNumber,
                        deviceNumber = ids.deviceNumber ?: f.deviceNumber,
                    )
                    // The query's error replaces the one shown, so a clean read clears an old
                    // warning.
                    stornoFiscalBonError.value = ids.error
                    stornoFiscalBonLoading.value = false
                }
            },
            onDismiss = {
                showStornoFiscalBonDialog.value = false
                stornoFiscalReturnedToChannelPicker.value = true
                showStornoPostSettlementChoiceDialog.value = true
            },
            onConfirm = { form ->
                val err = stornoFiscalBonFormError(form)
                stornoFiscalBonError.value = err
                if (err == null) {
                    // Only a form with no validation error is stored and printed.
                    // finishStornoFromSettlementDialog reads this stored form when its coroutine
                    // runs.
                    stornoFiscalBonForm.value = form
                    scope.launch { finishStorno() }
                }
            },
        )
    }
}
