/*
 * Holds the screen state for the revision, production and labels kinds and turns it into dialogs,
 * saving and printing. rememberDocumentKindExtras creates one holder per kind; for revision it
 * also restores an unsent draft and autosaves it on each row change. DocumentKindToolbar only
 * flips flags on the holder or starts fetches, and DocumentKindDialogs reads those flags to decide
 * which dialogs to draw. save() sends the document through the view model by kind, and report()
 * maps the outcome to a snackbar or to the offline question. After a labels save the holder arms
 * the label template dialog and the pallet-card dialog with the saved rows. For any other kind,
 * save() and onScan() return false, the toolbar draws nothing and the dialogs return early.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.lanlavo.fastgett.data.model.GoodsGroupDTO
import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.data.model.OperationType
import com.lanlavo.fastgett.data.model.ProductionRecipeListItemDTO
import com.lanlavo.fastgett.ui.viewmodel.DeliveryRequestDocUi
import com.lanlavo.fastgett.ui.viewmodel.DocumentSubmitOutcome
import com.lanlavo.fastgett.ui.viewmodel.DocumentSubmitSpec
import com.lanlavo.fastgett.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastgett.ui.viewmodel.OrderRow
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastgett.ui.viewmodel.addProductionRecipe
import com.lanlavo.fastgett.ui.viewmodel.addRevisionCount
import com.lanlavo.fastgett.ui.viewmodel.adoptPickedRevisionRows
import com.lanlavo.fastgett.ui.viewmodel.clearRevisedRows
import com.lanlavo.fastgett.ui.viewmodel.discardPendingRevision
import com.lanlavo.fastgett.ui.viewmodel.fetchProductionRecipes
import com.lanlavo.fastgett.ui.viewmodel.fetchReferenceDocuments
import com.lanlavo.fastgett.ui.viewmodel.loadLabelsFromDocument
import com.lanlavo.fastgett.ui.viewmodel.loadRevisionGroup
import com.lanlavo.fastgett.ui.viewmodel.pendingRevisionLocationId
import com.lanlavo.fastgett.ui.viewmodel.queueDocumentForLater
import com.lanlavo.fastgett.ui.viewmodel.queueProductionForLater
import com.lanlavo.fastgett.ui.viewmodel.restorePendingRevision
import com.lanlavo.fastgett.ui.viewmodel.saveRevisionDraft
import com.lanlavo.fastgett.ui.viewmodel.submitDocument
import com.lanlavo.fastgett.ui.viewmodel.submitProduction
import com.lanlavo.fastgett.ui.viewmodel.submitRevision
import com.lanlavo.fastgett.ui.viewmodel.summarizeRows
import com.lanlavo.fastgett.ui.viewmodel.toggleProductionPane
import com.lanlavo.fastgett.ui.viewmodel.uncountedRevisionRows
import com.lanlavo.fastgett.util.BarcodeMask
import com.lanlavo.fastgett.util.DebouncedNavBack
import com.lanlavo.fastgett.util.LabelPrinting
import com.lanlavo.fastgett.util.OperationDraftPreferences
import com.lanlavo.fastgett.util.PalletCardPrinting
import com.lanlavo.fastgett.util.ProductionLotAlgorithmPreferences
import com.lanlavo.fastgett.util.ProductionModePreferences
import com.lanlavo.fastgett.util.itemWeightOnlyBarcodeMask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch


/**
 * Ревизия, производство и етикети на екрана за документи: бутоните им, диалозите, записът и
 * печатът след него. Екранът държи един такъв обект; за другите видове той не прави нищо.
 */
class DocumentKindExtras internal constructor(
    val kind: OrderDocumentKind,
    private val viewModel: OrdersViewModel,
    private val navController: NavController,
    private val labelsMode: LabelsMode?,
    private val snackbar: SnackbarHostState,
    internal val leftListState: LazyListState,
    private val context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * Exactly three kinds are handled; this flag gates save() and the whole DocumentKindDialogs.
     */
    val handlesSave: Boolean get() = kind == OrderDocumentKind.Revision || kind == OrderDocumentKind.Production || kind == OrderDocumentKind.Labels
    internal var showGroups by mutableStateOf(false)
    internal var groupForLoad by mutableStateOf<GoodsGroupDTO?>(null)
    internal var loadAllAsk by mutableStateOf(false)
    internal var showOptions by mutableStateOf(false)
    internal var recipeKind by mutableStateOf<String?>(null)
    internal var recipes by mutableStateOf<List<ProductionRecipeListItemDTO>?>(null)
    internal var recipeError by mutableStateOf<String?>(null)
    internal var askUncounted by mutableStateOf(false)
    internal var otherObjectDraft by mutableStateOf<Int?>(null)
    /**
     * For revision this starts false and stays false until the pending draft question is settled.
     * That blocks the autosave in rememberDocumentKindExtras, so an unrestored draft is not
     * overwritten by the current rows.
     */
    internal var draftChecked by mutableStateOf(kind != OrderDocumentKind.Revision)
    internal var offlineAsk by mutableStateOf(false)
    internal var labelDocs by mutableStateOf<List<DeliveryRequestDocUi>>(emptyList())
    /**
     * Records which operation type the fetched list came from, so the list dialog picks the sales
     * or the deliveries title and reject label.
     */
    internal var labelDocsType by mutableStateOf(0)
    /**
     * A non-null item opens the weight count overlay for it.
     */
    internal var weightCountItem by mutableStateOf<ItemDTO?>(null)
    /**
     * The label and pallet fields are kept as MutableState objects, not delegates, because they
     * are passed whole to printLabelsAndFinish, finishLabelsPrintDialog and
     * printPalletCardAndReset.
     */
    internal val labelsAfterSaveRows = mutableStateOf<List<OrderRow>>(emptyList())
    internal val showLabelsTemplateDialog = mutableStateOf(false)
    internal val labelsPrinting = mutableStateOf(false)
    internal val labelsPrintError = mutableStateOf<String?>(null)
    internal var printPalletCard by mutableStateOf(false)
    /**
     * Starts from the saved template id, or an empty string when none is saved.
     */
    internal var palletTemplateId by mutableStateOf(PalletCardPrinting.savedTemplateId(context).orEmpty())
    internal val palletRows = mutableStateOf<List<OrderRow>?>(null)
    internal val palletHeader = mutableStateOf<PalletCardPrinting.Header?>(null)
    internal val palletPrinting = mutableStateOf(false)
    /**
     * While true (and the label template dialog is closed), the pallet card dialog is shown.
     */
    internal val printPalletCardSession = mutableStateOf(false)

    /**
     * One spec serves both submitDocument and queueDocumentForLater, so a labels document sent now
     * and one queued for later carry the same flags.
     */
    private val labelsSpec = DocumentSubmitSpec(
        operationType = kind.operationType, op = OperationDraftPreferences.Op.Labels, isTransfer = false,
        isPurchase = false, isPos = false, settleAfterSave = false,
    )

    /** Записът за ревизия, производство и етикети; false за другите видове. */
    fun save(): Boolean {
        // Returning false tells the caller to run its own save for the other kinds.
        if (!handlesSave) return false
        val state = viewModel.newOrderState.value
        when (kind) {
            // If any row is uncounted, the dialog asks first, and its buttons call sendRevision
            // with true or false. Otherwise the revision is sent with uncountedAsZero = false.
            OrderDocumentKind.Revision -> if (state.uncountedRevisionRows().isNotEmpty()) askUncounted = true else sendRevision(false)
            OrderDocumentKind.Production -> scope.launch { report(viewModel.submitProduction(context)) }
            else -> scope.launch {
                // The rows are taken from the snapshot read before submitDocument, dropping
                // quantities of 1e-9 or less, e.g. 0.0. Only these rows reach label and pallet
                // printing.
                val rows = state.selectedRows.filter { it.quantity > 1e-9 }
                val outcome = viewModel.submitDocument(context, labelsSpec)
                report(outcome)
                // Printing is armed only on Saved; ManagerUnreachable and Failed leave the screen
                // as it is.
                if (outcome is DocumentSubmitOutcome.Saved) afterLabelsSaved(rows, outcome.documentNumber)
            }
        }
        return true
    }

    /**
     * Returns the launched Job. The screen pops only on Saved, so after a failure or while offline
     * the revision stays open.
     */
    internal fun sendRevision(uncountedAsZero: Boolean) = scope.launch {
        val outcome = viewModel.submitRevision(context, uncountedAsZero)
        report(outcome)
        if (outcome is DocumentSubmitOutcome.Saved) navController.popBackStack()
    }

    /**
     * Saved with a null number shows nothing. ManagerUnreachable opens the "no connection" dialog
     * through offlineAsk and yields null so all branches share a type. Callers ignore the result.
     */
    private suspend fun report(outcome: DocumentSubmitOutcome) = when (outcome) {
        is DocumentSubmitOutcome.Saved -> outcome.documentNumber?.let { snackbar.showSnackbar("${kind.title} № $it") }
        DocumentSubmitOutcome.ManagerUnreachable -> { offlineAsk = true; null }
        is DocumentSubmitOutcome.Failed -> snackbar.showSnackbar(outcome.message)
    }

    private fun afterLabelsSaved(rows: List<OrderRow>, documentNumber: Int?) {
        // The template dialog is armed only in DirectPrint mode.
        if (labelsMode == LabelsMode.DirectPrint) {
            labelsAfterSaveRows.value = rows
            showLabelsTemplateDialog.value = true
        }
        // The pallet card does not depend on the labels mode, so both dialogs can be armed by one
        // save. The pallet dialog waits until the template dialog is closed, so they appear one
        // after the other.
        if (printPalletCard) {
            val s = viewModel.newOrderState.value
            palletRows.value = rows
            palletHeader.value = PalletCardPrinting.buildHeader(
                context, s.selectedLocation?.name, LabelPrinting.currentUserName(context), documentNumber = documentNumber?.toString(),
            )
            printPalletCardSession.value = true
        }
    }

    /** „Изпрати по-късно“: ревизията остава чернова, производството и етикетите отиват в опашката. */
    internal fun sendLater() = scope.launch {
        // The offline dialog closes before queueing starts, so it cannot be tapped twice.
        offlineAsk = false
        when (kind) {
            // A revision is kept as a draft and the screen pops. For production and labels, a
            // toast with the local number appears only when the queue call returns non-null;
            // otherwise nothing is shown and the screen stays.
            OrderDocumentKind.Revision -> { viewModel.saveRevisionDraft(context); navController.popBackStack() }
            OrderDocumentKind.Production -> viewModel.queueProductionForLater(context)?.let { toast("${kind.title} № ${it.localNumber}") }
            else -> viewModel.queueDocumentForLater(context, labelsSpec)?.let { toast("${kind.title} № ${it.localNumber}") }
        }
    }

    private fun toast(text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

    /** Ревизия: сканирането брои стоката (тегловен етикет с теглото си, тегловна стока през „Броене“, иначе 1). */
    fun onScan(code: String): Boolean {
        // Only a revision counts scans; false lets the caller handle the code.
        if (kind != OrderDocumentKind.Revision) return false
        // Exactly one catalog match is needed; zero or several matches fall through to the caller
        // as unhandled.
        val item = viewModel.findCatalogItemsByBarcode(code).singleOrNull() ?: return false
        val mask = itemWeightOnlyBarcodeMask(item)
        // The weight is the quantity parsed from the code by the item's weight-only mask; it is
        // null when the item has no such mask or the code does not fit it.
        val weight = mask?.let { BarcodeMask.parse(it, code)?.quantity }
        when {
            weight != null -> viewModel.addRevisionCount(item, weight)
            // A weighed item whose code carries no weight opens the count overlay to enter it;
            // other items count as 1.0.
            mask != null -> weightCountItem = item
            else -> viewModel.addRevisionCount(item, 1.0)
        }
        return true
    }

    /**
     * Setting recipeKind opens the picker at once. Clearing recipes and recipeError makes it show
     * loading instead of the previous kind's list or error.
     */
    internal fun openRecipes(kindName: String) {
        recipeKind = kindName
        recipes = null
        recipeError = null
        scope.launch {
            // On failure the message is shown, or the exception's simple class name when the
            // message is null.
            runCatching { viewModel.fetchProductionRecipes(kindName) }
                .onSuccess { recipes = it }.onFailure { recipeError = it.message ?: it.javaClass.simpleName }
        }
    }

    /**
     * objectId is null when no location is selected, and it is passed on as null.
     */
    internal fun openLabelDocs(operationType: Int) = scope.launch {
        val objectId = viewModel.newOrderState.value.selectedLocation?.id
        // A successful but empty result leaves labelDocs empty, so no dialog opens. A failure with
        // no message shows an empty snackbar.
        runCatching { viewModel.fetchReferenceDocuments(operationType, null, objectId) }
            .onSuccess { labelDocsType = operationType; labelDocs = it }
            .onFailure { snackbar.showSnackbar(it.message ?: "") }
    }
}

/**
 * Creates the holder and, for revision only, wires the restoring and autosaving of a draft to the
 * view model's state.
 */
@Composable
fun rememberDocumentKindExtras(
    kind: OrderDocumentKind,
    viewModel: OrdersViewModel,
    navController: NavController,
    labelsMode: LabelsMode?,
    snackbar: SnackbarHostState,
    leftListState: LazyListState,
): DocumentKindExtras {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A new holder is made only when kind changes. The other arguments, context and scope stay as
    // captured at creation.
    val extras = remember(kind) { DocumentKindExtras(kind, viewModel, navController, labelsMode, snackbar, leftListState, context, scope) }
    // Collecting the state recomposes this on every state change; selectedRows keys the autosave
    // effect below.
    val rows = viewModel.newOrderState.collectAsState().value.selectedRows
    if (kind == OrderDocumentKind.Revision) {
        // The draft of an unsent revision comes back, for its own object after a question.
        LaunchedEffect(Unit) {
            // Suspends until the catalog items are loaded and the draft style is "revision", so
            // the draft is checked against loaded state.
            val s = viewModel.newOrderState.first { it.items.isNotEmpty() && it.orderDraftStyle == "revision" }
            val draftLocation = viewModel.pendingRevisionLocationId(context)
            when {
                draftLocation == null -> extras.draftChecked = true
                // && binds tighter than ||, so the draft is restored without a question when it
                // belongs to the selected object, or when nothing is selected and no rows exist. A
                // draft for another object goes to the question dialog instead.
                draftLocation == s.selectedLocation?.id || s.selectedRows.isEmpty() && s.selectedLocation == null -> {
                    viewModel.restorePendingRevision(context)
                    extras.draftChecked = true
                }
                else -> extras.otherObjectDraft = draftLocation
            }
        }
        // Runs again whenever the row list changes. Picked rows are adopted first, then the draft
        // is saved, but only once draftChecked is true.
        LaunchedEffect(rows) {
            viewModel.adoptPickedRevisionRows()
            if (extras.draftChecked) viewModel.saveRevisionDraft(context)
        }
    }
    return extras
}

/** Бутоните на вида под заглавните полета. */
@Composable
fun DocumentKindToolbar(extras: DocumentKindExtras, viewModel: OrdersViewModel) {
    // Collecting the state makes the production totals button refresh whenever they change.
    val state = viewModel.newOrderState.collectAsState().value
    val row = Modifier.fillMaxWidth().padding(horizontal = 8.dp)
    when (extras.kind) {
        OrderDocumentKind.Revision -> Row(row, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilledTonalButton(onClick = { extras.showGroups = true }, Modifier.weight(1f), content = OrderDocumentScreenLabels.loadFromGroupButtonContent)
            OutlinedButton(onClick = { extras.loadAllAsk = true }, Modifier.weight(1f), content = OrderDocumentScreenLabels.loadAllButtonText)
            OutlinedButton(onClick = { extras.showOptions = true }, content = optionsButtonContent)
        }
        OrderDocumentKind.Production -> Row(row, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilledTonalButton(onClick = { extras.openRecipes("simple") }, Modifier.weight(1f), content = OrderDocumentScreenLabels.recipeButtonText)
            FilledTonalButton(onClick = { extras.openRecipes("complex") }, Modifier.weight(1f), content = OrderDocumentScreenLabels.compositeItemButtonText)
            OutlinedButton(onClick = { viewModel.toggleProductionPane() }, Modifier.weight(1f)) {
                // Unlike money(), this uses the default locale, so 12.5 may read "12.50" or
                // "12,50" depending on the device.
                Text(if (state.productionShowRaw) "%.2f".format(state.productionRawTotal) else "%.2f".format(state.productionProductTotal))
            }
            OutlinedButton(onClick = { extras.showOptions = true }, content = optionsButtonContent)
        }
        OrderDocumentKind.Labels -> Row(row, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each button fetches reference documents of its operation type; the list then shows
            // as a dialog in DocumentKindDialogs.
            FilledTonalButton(onClick = { extras.openLabelDocs(OperationType.PURCHASE) }, Modifier.weight(1f), content = OrderDocumentScreenLabels.fromDeliveryButtonContent)
            FilledTonalButton(onClick = { extras.openLabelDocs(OperationType.SALE) }, Modifier.weight(1f), content = OrderDocumentScreenLabels.fromSaleButtonContent)
            OutlinedButton(onClick = { extras.showOptions = true }, content = optionsButtonContent)
        }
        else -> Unit
    }
}

/** Диалозите на вида: група, опции, рецепта, непреброени, чернова, етикети, палетна карта. */
@Composable
fun DocumentKindDialogs(extras: DocumentKindExtras, viewModel: OrdersViewModel, navController: NavController) {
    // Other kinds have no dialogs here.
    if (!extras.handlesSave) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val stateHolder = viewModel.newOrderState.collectAsState()
    val state = stateHolder.value
    // Remembered per navController and passed to the label printing calls.
    val navBack = remember(navController) { DebouncedNavBack(navController) }

    if (extras.showGroups) {
        // Picking a group closes the picker and opens the load question for that group.
        RevisionGroupsPickDialog(state.itemGroups, onDismiss = { extras.showGroups = false }) { g ->
            extras.showGroups = false
            extras.groupForLoad = g
        }
    }
    // One dialog serves both paths. With no group, loadRevisionGroup gets a null id, which is the
    // "load all" path, and close() resets both triggers.
    if (extras.groupForLoad != null || extras.loadAllAsk) {
        val close = { extras.groupForLoad = null; extras.loadAllAsk = false }
        // The first button loads with onlyAvailable = false and the second with true.
        val load = { onlyAvailable: Boolean -> viewModel.loadRevisionGroup(extras.groupForLoad?.id, onlyAvailable); close() }
        AlertDialog(
            onDismissRequest = close,
            title = { chargedByGroupLabel() },
            text = { extras.groupForLoad?.let { Text(it.name) } },
            confirmButton = {
                Row {
                    TextButton(onClick = { load(false) }) { allStocksLabel() }
                    TextButton(onClick = { load(true) }) { selfAvailableLabel() }
                }
            },
            dismissButton = { TextButton(onClick = close) { refuseLabel() } },
        )
    }
    extras.weightCountItem?.let { item ->
        RevisionWeightCountOverlay(item, onDismiss = { extras.weightCountItem = null }) { qty ->
            extras.weightCountItem = null
            // A quantity of zero or less only closes the overlay and adds nothing.
            if (qty > 0.0) viewModel.addRevisionCount(item, qty)
        }
    }
    if (extras.showOptions) {
        // The template list is read again each time the options open, because the remember lives
        // inside this branch.
        val palletTemplates = remember { PalletCardPrinting.availableTemplates(context).map { PalletCardTemplateOption(it.id, it.displayName) } }
        // Both switches are kept locally for the overlay and written to preferences on every
        // change.
        var expanded by remember { mutableStateOf(ProductionModePreferences.isExpanded(context)) }
        var autoLots by remember { mutableStateOf(ProductionLotAlgorithmPreferences.isAutoLotsEnabled(context)) }
        RevisionOptionsOverlay(
            onDismiss = { extras.showOptions = false },
            onScrollToTop = { scope.launch { extras.leftListState.animateScrollToItem(0) } },
            onScrollToBottom = { scope.launch { extras.leftListState.animateScrollToItem((state.selectedRows.size - 1).coerceAtLeast(0)) } },
            onSummarize = { viewModel.summarizeRows() },
            summarizeEnabled = state.selectedRows.size > 1,
            showClearRowsOption = extras.kind == OrderDocumentKind.Revision,
            clearRowsEnabled = state.selectedRows.isNotEmpty(),
            onClearRows = { viewModel.clearRevisedRows() },
            showPalletCardOption = extras.kind == OrderDocumentKind.Labels,
            printPalletCard = extras.printPalletCard,
            onPrintPalletCardChange = { extras.printPalletCard = it },
            palletCardOptionEnabled = palletTemplates.isNotEmpty(),
            palletCardTemplates = palletTemplates,
            selectedPalletCardTemplateId = extras.palletTemplateId,
            onPalletCardTemplateChange = { extras.palletTemplateId = it; PalletCardPrinting.saveSelectedTemplateId(context, it) },
            showProductionModeOption = extras.kind == OrderDocumentKind.Production,
            productionExpandedMode = expanded,
            onProductionExpandedModeChange = { expanded = it; ProductionModePreferences.setExpanded(context, it) },
            showProductionAutoLotsOption = extras.kind == OrderDocumentKind.Production,
            productionAutoLotsEnabled = autoLots,
            onProductionAutoLotsChange = { autoLots = it; ProductionLotAlgorithmPreferences.setAutoLotsEnabled(context, it) },
        )
    }
    // A non-null recipeKind keeps the picker open; choosing a recipe closes it before the add
    // starts.
    extras.recipeKind?.let { recipeKind ->
        ProductionRecipePickerScreen(
            kind = recipeKind,
            recipes = extras.recipes,
            loadError = extras.recipeError,
            returnLabel = OrderDocumentKind.Production.title,
            onDismiss = { extras.recipeKind = null },
        ) { acct, qty ->
            extras.recipeKind = null
            // A non-null result from addProductionRecipe is shown as a toast.
            scope.launch { viewModel.addProductionRecipe(acct, recipeKind, qty)?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } }
        }
    }
    // The text shows how many rows are uncounted. "Yes" sends them as zero, "No" sends without
    // that, and cancel sends nothing.
    if (extras.askUncounted) {
        AlertDialog(
            onDismissRequest = { extras.askUncounted = false },
            title = OrderDocumentScreenLabels.uncountedItemsTitle,
            text = { Text(state.uncountedRevisionRows().size.toString()) },
            confirmButton = {
                Row {
                    TextButton(onClick = { extras.askUncounted = false; extras.sendRevision(true) }, content = OrderDocumentScreenLabels.yesUpperButtonText)
                    TextButton(onClick = { extras.askUncounted = false; extras.sendRevision(false) }, content = OrderDocumentScreenLabels.noUpperButtonText)
                }
            },
            dismissButton = { TextButton(onClick = { extras.askUncounted = false }, content = OrderDocumentScreenLabels.uncountedCancelButtonText) },
        )
    }
    // Both buttons and a dismiss set draftChecked, which starts autosave. A dismiss neither
    // restores nor discards the draft.
    extras.otherObjectDraft?.let { locationId ->
        val close = { extras.otherObjectDraft = null; extras.draftChecked = true }
        AlertDialog(
            onDismissRequest = close,
            title = { draftForOtherObjectLabel() },
            text = { Text(state.locations.firstOrNull { it.id == locationId }?.name ?: locationId.toString()) },
            confirmButton = { TextButton(onClick = { viewModel.restorePendingRevision(context); close() }) { yesButtonLabel() } },
            dismissButton = { TextButton(onClick = { viewModel.discardPendingRevision(context); close() }) { noButtonLabel() } },
        )
    }
    // Only "send later" acts; cancel or dismiss leaves the document unsent on screen.
    if (extras.offlineAsk) {
        AlertDialog(
            onDismissRequest = { extras.offlineAsk = false },
            title = { noConnectionWithManagerText() },
            confirmButton = { TextButton(onClick = { extras.sendLater() }) { sendLaterButtonLabel() } },
            dismissButton = { TextButton(onClick = { extras.offlineAsk = false }) { offlineCancelLabel() } },
        )
    }
    // The dialog stays while the list is non-empty. Choosing a document loads its labels and
    // empties the list, which closes it.
    if (extras.labelDocs.isNotEmpty()) {
        val sales = extras.labelDocsType == OperationType.SALE
        val close = { extras.labelDocs = emptyList() }
        AlertDialog(
            onDismissRequest = close,
            title = { if (sales) OrderDocumentScreenDialogLabels.salesTitle() else OrderDocumentScreenDialogLabels.deliveriesTitle() },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    items(extras.labelDocs, key = { it.documentNumber }) { doc ->
                        Text(
                            listOfNotNull("№ ${doc.documentNumber}", doc.lines.firstOrNull()?.date?.take(10), doc.lines.firstOrNull()?.partnerName).joinToString("  "),
                            Modifier.fillMaxWidth().clickable { viewModel.loadLabelsFromDocument(doc); close() }.padding(vertical = 10.dp),
                        )
                    }
                }
            },
            confirmButton = { TextButton(onClick = close) { with(OrderDocumentScreenDialogLabels) { if (sales) salesRejectLabel() else deliveriesRejectLabel() } } },
        )
    }
    // The empty onDismissRequest keeps outside taps from closing it; only a template or the close
    // button ends it.
    if (extras.showLabelsTemplateDialog.value) {
        val templates = remember { LabelPrinting.availableTemplates(context) }
        AlertDialog(
            onDismissRequest = {},
            title = { OrderDocumentScreenDialogLabels.printTemplateTitle() },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    extras.labelsPrintError.value?.let { err -> item { Text(err) } }
                    items(templates, key = { it.id }) { tpl ->
                        Text(tpl.displayName, Modifier.fillMaxWidth().clickable(enabled = !extras.labelsPrinting.value) {
                            extras.labelsPrinting.value = true
                            extras.labelsPrintError.value = null
                            // The chosen id is stored under "labels_last_template_id" before
                            // printing starts, including when the print later fails.
                            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("labels_last_template_id", tpl.id).apply()
                            scope.launch {
                                // The holders for printing, rows, error and visibility are passed
                                // in whole, so the printing call can update the dialog state.
                                printLabelsAndFinish(
                                    context, true, tpl, extras.labelsAfterSaveRows.value, stateHolder, extras.labelsPrinting, viewModel,
                                    extras.showLabelsTemplateDialog, extras.labelsAfterSaveRows, extras.labelsPrintError, navBack,
                                )
                            }
                        }.padding(vertical = 10.dp))
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    finishLabelsPrintDialog(viewModel, context, extras.showLabelsTemplateDialog, extras.labelsAfterSaveRows,
                        extras.labelsPrintError, navBack, isLabelsDirectPrint = true, printedSuccessfully = false)
                }) { with(OrderDocumentScreenDialogLabels) { printTemplateCloseLabel() } }
            },
        )
    }
    // The dialog waits for the label template dialog to close, so only one print dialog shows at a
    // time.
    if (extras.printPalletCardSession.value && !extras.showLabelsTemplateDialog.value) {
        val templates = remember { PalletCardPrinting.availableTemplates(context) }
        AlertDialog(
            onDismissRequest = {},
            title = { OrderDocumentScreenDialogLabels.palletCardTitle() },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    items(templates, key = { it.id }) { tpl ->
                        Text(tpl.displayName, Modifier.fillMaxWidth().clickable(enabled = !extras.palletPrinting.value) {
                            // With no header, the click does nothing and printing is not marked as
                            // started.
                            val header = extras.palletHeader.value ?: return@clickable
                            extras.palletPrinting.value = true
                            scope.launch {
                                // Only rows accepted by filterPrintableRows are printed. The rows,
                                // header and session holders are passed along with the printing
                                // flag.
                                printPalletCardAndReset(context, tpl, PalletCardPrinting.filterPrintableRows(extras.palletRows.value.orEmpty()), header,
                                    viewModel, extras.palletPrinting, extras.palletRows, extras.palletHeader, extras.printPalletCardSession)
                            }
                        }.padding(vertical = 10.dp))
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    extras.printPalletCardSession.value = false
                    extras.palletRows.value = null
                    extras.palletHeader.value = null
                }) { with(OrderDocumentScreenDialogLabels) { passLabel() } }
            },
        )
    }
}
