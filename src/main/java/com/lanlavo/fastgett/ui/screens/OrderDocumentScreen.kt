package com.lanlavo.fastgett.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastgett.data.model.LocationDTO
import com.lanlavo.fastgett.data.model.OperationType
import com.lanlavo.fastgett.data.model.PartnerDTO
import com.lanlavo.fastgett.data.model.PartnersGroupDTO
import com.journeyapps.barcodescanner.ScanContract
import com.lanlavo.fastgett.device.BluetoothSppBarcodeReader
import com.lanlavo.fastgett.ui.components.CameraHardwareScanTriggerEffect
import com.lanlavo.fastgett.ui.components.QuickScanBarcodeField
import com.lanlavo.fastgett.ui.viewmodel.DeliveryRequestDocUi
import com.lanlavo.fastgett.ui.viewmodel.DocumentSubmitOutcome
import com.lanlavo.fastgett.ui.viewmodel.DocumentSubmitSpec
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastgett.ui.viewmodel.SuccessExitMode
import com.lanlavo.fastgett.ui.viewmodel.addAllReferenceLines
import com.lanlavo.fastgett.ui.viewmodel.applyDeliveryRequestSelection
import com.lanlavo.fastgett.ui.viewmodel.applyLineDiscountToRows
import com.lanlavo.fastgett.ui.viewmodel.hasPendingEntryForDocument
import com.lanlavo.fastgett.ui.viewmodel.resumeFirstPendingEntry
import com.lanlavo.fastgett.ui.viewmodel.clearDocumentRows
import com.lanlavo.fastgett.ui.viewmodel.clearPartner
import com.lanlavo.fastgett.ui.viewmodel.fetchReferenceDocuments
import com.lanlavo.fastgett.ui.viewmodel.OrderRulePreviewRow
import com.lanlavo.fastgett.ui.viewmodel.previewPriceRules
import com.lanlavo.fastgett.ui.viewmodel.queueDocumentForLater
import com.lanlavo.fastgett.ui.viewmodel.setTransferDestination
import com.lanlavo.fastgett.ui.viewmodel.submitDocument
import com.lanlavo.fastgett.util.CatalogTextSearch
import com.lanlavo.fastgett.util.AppUserPreferences
import com.lanlavo.fastgett.util.OperationDraftPreferences
import com.lanlavo.fastgett.util.ScannerPreferences
import com.lanlavo.fastgett.util.barcodeCameraScanOptions
import kotlinx.coroutines.launch


/** Стил на черновата в модела за всеки вид документ. */
internal fun orderDraftStyleFor(kind: OrderDocumentKind): String = when (kind) {
    OrderDocumentKind.Sale -> "sale"
    OrderDocumentKind.Pos -> "pos"
    OrderDocumentKind.WriteOff -> "write_off"
    OrderDocumentKind.Delivery -> "delivery"
    OrderDocumentKind.Transfer -> "transfer"
    OrderDocumentKind.Revision -> "revision"
    OrderDocumentKind.Labels -> "labels"
    OrderDocumentKind.StornoCredit -> "storno_credit"
    OrderDocumentKind.Production -> "production"
}

/**
 * Общият екран за документи (продажба, ПОС, изписване, доставка, трансфер): обект, партньор или
 * целеви обект, редове от избора на стоки или от документи-основания (плъзгане), запис в
 * Manager или в офлайн опашката, след това плащане, където видът го иска.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderDocumentScreen(
    kind: OrderDocumentKind,
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
    defaultObjectId: Int = -1,
    defaultObjectName: String = "",
    defaultUserId: Int = 1,
    labelsMode: LabelsMode? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val stateHolder = viewModel.newOrderState.collectAsState()
    val state = stateHolder.value
    val snackbar = remember { SnackbarHostState() }

    val isPurchaseDoc = kind.isPurchaseDoc
    val isSaleDoc = kind == OrderDocumentKind.Sale
    val isPosDoc = kind == OrderDocumentKind.Pos
    val isWriteOffDoc = kind == OrderDocumentKind.WriteOff
    val isTransferDoc = kind == OrderDocumentKind.Transfer
    val isRevisionDoc = kind == OrderDocumentKind.Revision
    val isLabelsDoc = kind == OrderDocumentKind.Labels
    val isStornoCreditDoc = kind == OrderDocumentKind.StornoCredit
    // The storno credit lots flow is not used on this screen.
    val stornoLotsFlow = false
    val hasPartner = isSaleDoc || isPosDoc || isPurchaseDoc || isStornoCreditDoc
    val op = OperationDraftPreferences.opForFlows(isPurchaseDoc, isRevisionDoc, isTransferDoc, isWriteOffDoc)

    val showItemPicker = remember { mutableStateOf(false) }
    val pickerInitialItemId = remember { mutableStateOf<Int?>(null) }
    val replaceRowIndexAfterPicker = remember { mutableStateOf<Int?>(null) }
    val editRowIndex = remember { mutableStateOf<Int?>(null) }
    var pickerSearch by remember { mutableStateOf("") }
    val selectedRowBringIntoView = remember { mutableStateMapOf<Int, BringIntoViewRequester>() }
    val leftListState = rememberLazyListState()
    var scanValue by remember { mutableStateOf(TextFieldValue("")) }
    val scanFocus = remember { FocusRequester() }
    val extras = rememberDocumentKindExtras(kind, viewModel, navController, labelsMode, snackbar, leftListState)

    var showObjectPicker by remember { mutableStateOf(false) }
    var pendingObject by remember { mutableStateOf<LocationDTO?>(null) }
    var showTargetPicker by remember { mutableStateOf(false) }
    var pendingTarget by remember { mutableStateOf<LocationDTO?>(null) }
    var showPartnerPicker by remember { mutableStateOf(false) }
    var offeredDocs by remember { mutableStateOf<List<DeliveryRequestDocUi>>(emptyList()) }
    val offeredChecked = remember { mutableStateListOf<Int>() }
    var confirmZeroQty by remember { mutableStateOf(false) }
    var offlineAsk by remember { mutableStateOf(false) }
    var askResume by remember { mutableStateOf(false) }
    var resumedEntryId by remember { mutableStateOf<Long?>(null) }
    var discountText by remember { mutableStateOf<String?>(null) }
    val spec = DocumentSubmitSpec(
        operationType = kind.operationType, op = op, isTransfer = isTransferDoc, isPurchase = isPurchaseDoc,
        isPos = isPosDoc, settleAfterSave = !isPosDoc && OperationDraftPreferences.isSettleAfterSaveEnabled(context, op),
        resumedQueueEntryId = resumedEntryId,
    )
    val stornoHost = remember { StornoCreditSourceHost(viewModel, scope, snackbar) }

    LaunchedEffect(kind) {
        val style = orderDraftStyleFor(kind)
        if (viewModel.newOrderState.value.orderDraftStyle != style) viewModel.clearDocumentRows()
        viewModel.setOrderDraftStyle(style)
        viewModel.bindContext(context)
        viewModel.setOperationType(kind.operationType)
        if (defaultObjectId > 0 && viewModel.newOrderState.value.selectedLocation?.id != defaultObjectId) {
            viewModel.setLocation(LocationDTO(id = defaultObjectId, name = defaultObjectName))
        }
        viewModel.setCurrentUser(defaultUserId)
        runCatching { viewModel.ensureSaleDeliveryCatalogLoaded(context) }
        val s = viewModel.newOrderState.value
        s.locations.firstOrNull { it.id == s.selectedLocation?.id }?.let { viewModel.setLocation(it) }
        s.selectedLocation?.let { viewModel.loadStoreForObject(context, it.id) }
        // A document of this kind left in the offline queue is offered back for editing.
        if (s.selectedRows.isEmpty() && viewModel.hasPendingEntryForDocument(context, spec)) askResume = true
    }

    // Reference documents of the counterpart: delivery requests of the supplier, customer orders
    // of the client (sale) or of the target object (transfer), offered once it is chosen.
    val refKey = if (isTransferDoc) state.transferDestinationLocation?.id else state.selectedPartner?.id
    LaunchedEffect(refKey) {
        if (refKey == null || !(isSaleDoc || isPurchaseDoc || isTransferDoc)) return@LaunchedEffect
        val docs = runCatching {
            viewModel.fetchReferenceDocuments(
                if (isPurchaseDoc) OperationType.PURCHASE_ORDER else OperationType.ORDER,
                partnerId = if (isTransferDoc) null else refKey,
                objectId = if (isTransferDoc) refKey else null,
            )
        }.getOrElse { e -> snackbar.showSnackbar(e.message ?: ""); emptyList() }
        offeredChecked.clear()
        offeredDocs = docs
    }

    // Sale and POS: the Manager's price rules applied to the rows, shown under them.
    var rulePreview by remember { mutableStateOf<List<OrderRulePreviewRow>>(emptyList()) }
    LaunchedEffect(state.selectedRows, state.selectedPartner?.id) {
        if (isSaleDoc || isPosDoc) rulePreview = runCatching { viewModel.previewPriceRules(kind.operationType) }.getOrDefault(emptyList())
    }

    // Rows that open the inline editor open the picker on the row instead.
    LaunchedEffect(editRowIndex.value) {
        val idx = editRowIndex.value ?: return@LaunchedEffect
        pickerInitialItemId.value = viewModel.newOrderState.value.selectedRows.getOrNull(idx)?.item?.id
        replaceRowIndexAfterPicker.value = idx
        editRowIndex.value = null
        showItemPicker.value = pickerInitialItemId.value != null
    }

    fun openPicker(itemId: Int?, search: String) {
        pickerInitialItemId.value = itemId
        replaceRowIndexAfterPicker.value = null
        pickerSearch = search
        showItemPicker.value = true
    }

    fun doSubmit() {
        val s = viewModel.newOrderState.value
        if (isStornoCreditDoc) return stornoHost.save(s.selectedLocation?.id ?: 0, s.currentUserId) { navController.navigate("settlements") }
        if (isTransferDoc && viewModel.newOrderState.value.transferDestinationLocation == null) {
            Toast.makeText(context, "Избери обект (целеви) преди добавяне.", Toast.LENGTH_SHORT).show()
            return
        }
        scope.launch {
            when (val outcome = viewModel.submitDocument(context, spec)) {
                is DocumentSubmitOutcome.Saved -> {
                    resumedEntryId = null
                    outcome.documentNumber?.let { scope.launch { snackbar.showSnackbar("${kind.title} № $it") } }
                    val after = viewModel.newOrderState.value
                    when {
                        after.pendingSettlementAfterSale != null -> navController.navigate("settlements")
                        // More of this kind wait in the offline queue: back to the list that shows it.
                        after.successExitMode == SuccessExitMode.CHECK_QUEUE_THEN_EXIT -> navController.popBackStack()
                    }
                }
                DocumentSubmitOutcome.ManagerUnreachable -> offlineAsk = true
                is DocumentSubmitOutcome.Failed -> snackbar.showSnackbar(outcome.message)
            }
        }
    }

    // Scans go to the quick-scan field: typed by a keyboard scanner, read from the Bluetooth
    // scanner or taken with the camera, as the settings choose.
    val scannerMode = remember { ScannerPreferences.getMode(context) }
    val scannerBtAddress = remember { AppUserPreferences.prefs(context).getString("scanner_bt_address", "").orEmpty() }
    val btReader = remember(context.applicationContext) { BluetoothSppBarcodeReader(context.applicationContext) }
    fun submitScan(code: String) {
        scanValue = TextFieldValue("")
        if (isStornoCreditDoc && stornoHost.onScan(code, viewModel.newOrderState.value.selectedLocation?.id ?: 0)) return
        if (extras.onScan(code)) { scanValue = TextFieldValue(""); return }
        val hits = viewModel.findCatalogItemsByBarcode(code)
        if (hits.size == 1) openPicker(hits[0].id, "") else openPicker(null, code.trim())
    }
    val onScanned by rememberUpdatedState<(String) -> Unit> { submitScan(it) }
    DisposableEffect(scannerMode, scannerBtAddress, showItemPicker.value) {
        if (scannerMode == "bluetooth" && scannerBtAddress.isNotBlank() && !showItemPicker.value) {
            btReader.start(scannerBtAddress, { onScanned(it) }, { msg -> scope.launch { snackbar.showSnackbar(msg) } })
            onDispose { btReader.stop() }
        } else {
            onDispose { }
        }
    }
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        result?.contents?.trim()?.takeIf { it.isNotEmpty() }?.let { submitScan(it) }
    }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scanLauncher.launch(barcodeCameraScanOptions())
    }
    fun launchCameraScan() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            scanLauncher.launch(barcodeCameraScanOptions())
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }
    CameraHardwareScanTriggerEffect(scannerMode == "camera" && !showItemPicker.value) { launchCameraScan() }

    BackHandler(enabled = showItemPicker.value) { showItemPicker.value = false }

    Box(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(kind.title) },
                    navigationIcon = { IconButton(onClick = { navController.popBackStack() }, content = OrderDocumentScreenLabels.backIcon) },
                    actions = { IconButton(onClick = { showObjectPicker = true }, content = OrderDocumentScreenLabels.editObjectIcon) },
                )
            },
            snackbarHost = { SnackbarHost(snackbar, snackbar = OrderDocumentScreenLabels.snackbarContent) },
        ) { padding ->
            Column(Modifier.fillMaxSize().padding(padding)) {
                HeaderField(OrderDocumentScreenLabels.placeLeadingIcon, state.selectedLocation?.name.orEmpty()) { showObjectPicker = true }
                if (hasPartner) {
                    HeaderField(OrderDocumentScreenLabels.personLeadingIcon, state.selectedPartner?.company.orEmpty(), OrderDocumentScreenLabels.personClearIcon,
                        onClear = if (state.selectedPartner != null) ({ viewModel.clearPartner() }) else null) { showPartnerPicker = true }
                }
                if (isStornoCreditDoc) stornoHost.Bar(state)
                if (isTransferDoc) {
                    Column(Modifier.padding(horizontal = 8.dp)) {
                        OrderDocumentScreenDialogLabels.targetObjectTitle()
                    }
                    HeaderField(OrderDocumentScreenLabels.placeLeadingIcon, state.transferDestinationLocation?.name.orEmpty(), OrderDocumentScreenLabels.placeClearIcon,
                        onClear = if (state.transferDestinationLocation != null) ({ pendingTarget = null; viewModel.setTransferDestination(null) }) else null,
                    ) { showTargetPicker = true }
                }
                DocumentKindToolbar(extras, viewModel)
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    FilledTonalButton(onClick = { openPicker(null, "") }, content = addItemButtonContent)
                    QuickScanBarcodeField(
                        useHardwareScannerInput = scannerMode != ScannerPreferences.MODE_NONE,
                        value = scanValue,
                        onValueChange = { scanValue = it },
                        onSubmit = { code -> submitScan(code) },
                        modifier = Modifier.weight(1f),
                        composeFocusRequester = scanFocus,
                        trailingIcon = if (scannerMode == "camera") ({ IconButton(onClick = { launchCameraScan() }, content = scanBarcodeIcon) }) else null,
                    )
                }
                val delivered = state.selectedRows.groupBy { it.item.id }.mapValues { (_, r) -> r.sumOf { it.quantity } }
                val linkedDocs = state.linkedDeliveryRequestDocuments + state.linkedCustomerOrderDocuments + state.linkedStornoSourceDocuments
                val itemsById = state.items.associateBy { it.id }
                val rowContent = OrderRowItemContent(
                    state.selectedRows, delivered, false, selectedRowBringIntoView, stateHolder,
                    isTransferDoc, isRevisionDoc, isLabelsDoc, state.revisionObligationUseSalePrice, isPurchaseDoc,
                    stornoLotsFlow, isSaleDoc, isPosDoc, isWriteOffDoc, viewModel,
                    pickerInitialItemId, replaceRowIndexAfterPicker, showItemPicker, editRowIndex,
                )
                val onPickLine = OrderLineSwipeHandler(
                    context, viewModel, itemsById, isStornoCreditDoc, stornoLotsFlow, isPurchaseDoc, isTransferDoc,
                    replaceRowIndexAfterPicker, showItemPicker, pickerInitialItemId, stateHolder,
                )
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = leftListState) {
                    items(state.selectedRows.size) { i -> rowContent(this, i) }
                    val rulePreviewContent = OrderRulePreviewItemContent(rulePreview)
                    items(rulePreview.size) { i -> rulePreviewContent(this, i) }
                    if (linkedDocs.isNotEmpty()) item(key = "load_all") {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.End) {
                            TextButton(onClick = {
                                val ready = when {
                                    isTransferDoc -> state.transferDestinationLocation != null
                                    isPurchaseDoc -> true
                                    else -> state.selectedPartner != null
                                }
                                if (ready) viewModel.addAllReferenceLines(isPurchaseDoc)
                            }, content = OrderDocumentScreenLabels.loadAllButtonText)
                        }
                    }
                    items(linkedDocs, key = { "doc" + it.documentNumber }) { doc ->
                        val showRefQty = if (isTransferDoc) state.transferDestinationLocation != null else state.selectedPartner != null
                        DeliveryRequestDocumentCard(doc, delivered, itemsById, showRefQty, onPickLine)
                    }
                }
                Row(
                    Modifier.fillMaxWidth().padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val total = OrdersViewModel.orderNetTotal(
                        state.selectedRows, state.documentDiscountPercent, viewModel.allowedMaxDiscountPercent(state),
                    )
                    Text(if (isTransferDoc) fmt3(state.selectedRows.sumOf { it.quantity }) else fmt2(total),
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f).let {
                            if (isSaleDoc || isPosDoc) it.clickable(enabled = state.selectedRows.isNotEmpty()) { discountText = "" } else it
                        })
                    Button(
                        onClick = {
                            if (extras.save()) return@Button
                            if (state.selectedRows.any { it.quantity <= 1e-9 }) confirmZeroQty = true else doSubmit()
                        },
                        enabled = !state.isSaving && state.selectedRows.isNotEmpty() && state.selectedLocation != null,
                        modifier = Modifier.testTag("order_document_save"),
                    ) { Icon(Icons.Default.Done, contentDescription = null) }
                }
            }
        }

        if (showItemPicker.value) {
            ItemPickerScreen(
                state = state,
                viewModel = viewModel,
                isPurchaseDoc = isPurchaseDoc,
                showStoreLots = !isPurchaseDoc,
                showPrices = !isTransferDoc,
                initialItemId = pickerInitialItemId.value,
                initialSearch = pickerSearch,
                replaceIndex = replaceRowIndexAfterPicker.value,
                onDismiss = {
                    showItemPicker.value = false
                    pickerInitialItemId.value = null
                    replaceRowIndexAfterPicker.value = null
                },
            )
        }
    }

    if (showObjectPicker) {
        LocationPickDialog(
            title = { if (isRevisionDoc) revisionObjectLabel() else changeObjectLabel() },
            locations = state.locations,
            onDismiss = { showObjectPicker = false },
        ) { loc ->
            showObjectPicker = false
            if (state.selectedRows.isNotEmpty() && loc.id != state.selectedLocation?.id) pendingObject = loc
            else {
                viewModel.setLocation(loc)
                viewModel.loadStoreForObject(context, loc.id)
            }
        }
    }
    pendingObject?.let { loc ->
        AlertDialog(
            onDismissRequest = { pendingObject = null },
            title = { changeObjectLabelInDialog() },
            text = { clearConfirmQuestion() },
            confirmButton = {
                TextButton(onClick = {
                    pendingObject = null
                    viewModel.clearDocumentRows()
                    viewModel.setLocation(loc)
                    viewModel.loadStoreForObject(context, loc.id)
                }) { yesDeleteLabel() }
            },
            dismissButton = { TextButton(onClick = { pendingObject = null }) { noLabel() } },
        )
    }
    if (showTargetPicker) {
        LocationPickDialog(
            title = { OrderDocumentScreenDialogLabels.targetObjectTitle() },
            locations = state.locations.filter { it.id != state.selectedLocation?.id },
            onDismiss = { showTargetPicker = false },
        ) { loc ->
            showTargetPicker = false
            if (state.selectedRows.isNotEmpty() || state.linkedCustomerOrderDocuments.isNotEmpty()) pendingTarget = loc
            else viewModel.setTransferDestination(loc)
        }
    }
    pendingTarget?.let { loc ->
        AlertDialog(
            onDismissRequest = { pendingTarget = null },
            title = OrderDocumentScreenLabels.targetObjectChangeTitle,
            text = OrderDocumentScreenLabels.targetObjectClearQuestion,
            confirmButton = {
                TextButton(onClick = { pendingTarget = null; viewModel.setTransferDestination(loc) }, content = OrderDocumentScreenLabels.targetObjectClearYesButtonText)
            },
            dismissButton = { TextButton(onClick = { pendingTarget = null }, content = OrderDocumentScreenLabels.targetObjectClearNoButtonText) },
        )
    }
    if (showPartnerPicker) {
        PartnerPickDialog(state.partners, state.partnerGroups, onDismiss = { showPartnerPicker = false }) { p ->
            showPartnerPicker = false
            viewModel.setPartner(p)
        }
    }
    if (offeredDocs.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { offeredDocs = emptyList() },
            title = {
                if (isPurchaseDoc) OrderDocumentScreenDialogLabels.deliveryRequestsTitle()
                else Text(if (isTransferDoc) state.transferDestinationLocation?.name.orEmpty() else state.selectedPartner?.company.orEmpty())
            },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    items(offeredDocs, key = { it.documentNumber }) { doc ->
                        Row(
                            Modifier.fillMaxWidth().clickable {
                                if (!offeredChecked.remove(doc.documentNumber)) offeredChecked.add(doc.documentNumber)
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(checked = doc.documentNumber in offeredChecked, onCheckedChange = null)
                            Text(listOfNotNull("№ ${doc.documentNumber}", doc.lines.firstOrNull()?.date?.take(10)).joinToString("  "))
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val chosen = offeredDocs.filter { it.documentNumber in offeredChecked }
                    if (isPurchaseDoc) viewModel.applyDeliveryRequestSelection(chosen) else viewModel.applyCustomerOrderSelection(chosen)
                    offeredDocs = emptyList()
                }) { with(OrderDocumentScreenDialogLabels) { if (isPurchaseDoc) deliveryRequestsLoadLabel() else customerOrdersLoadLabel() } }
            },
            dismissButton = {
                TextButton(onClick = { offeredDocs = emptyList() }) { with(OrderDocumentScreenDialogLabels) { if (isPurchaseDoc) deliveryRequestsRejectLabel() else customerOrdersRejectLabel() } }
            },
        )
    }
    if (confirmZeroQty) {
        AlertDialog(
            onDismissRequest = { confirmZeroQty = false },
            title = { confirmationTitle() },
            text = { stockWarningText() },
            confirmButton = {
                TextButton(onClick = {
                    confirmZeroQty = false
                    val zero = viewModel.newOrderState.value.selectedRows.withIndex().filter { it.value.quantity <= 1e-9 }.map { it.index }
                    zero.asReversed().forEach { viewModel.removeRow(it) }
                    doSubmit()
                }) { textButtonYes() }
            },
            dismissButton = { TextButton(onClick = { confirmZeroQty = false }) { zeroQtyCancelLabel() } },
        )
    }
    if (askResume) {
        AlertDialog(
            onDismissRequest = { askResume = false },
            title = { unsentOperationText() },
            confirmButton = {
                TextButton(onClick = { askResume = false; resumedEntryId = viewModel.resumeFirstPendingEntry(context, spec) }) { resumeYesLabel() }
            },
            dismissButton = { TextButton(onClick = { askResume = false }) { textButtonNo() } },
        )
    }
    discountText?.let { text ->
        val percent = parseDecimalText(text)
        AlertDialog(
            onDismissRequest = { discountText = null },
            title = applyDiscountText,
            text = {
                OutlinedTextField(text, { discountText = it }, singleLine = true, label = { Text("%") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            },
            confirmButton = {
                TextButton(enabled = percent != null, onClick = {
                    discountText = null
                    viewModel.applyLineDiscountToRows(percent ?: 0.0, onlyUndiscounted = false)
                }) { Text("${fmt2(percent ?: 0.0)} %") }
            },
            dismissButton = {
                TextButton(enabled = percent != null, onClick = {
                    discountText = null
                    viewModel.applyLineDiscountToRows(percent ?: 0.0, onlyUndiscounted = true)
                }, content = onlyUndiscountedItemsButtonContent)
            },
        )
    }
    if (offlineAsk) {
        AlertDialog(
            onDismissRequest = { offlineAsk = false },
            title = { noConnectionWithManagerText() },
            confirmButton = {
                TextButton(onClick = {
                    offlineAsk = false
                    val entry = viewModel.queueDocumentForLater(context, spec)
                    resumedEntryId = null
                    if (entry != null) Toast.makeText(context, "${kind.title} № ${entry.localNumber}", Toast.LENGTH_SHORT).show()
                }) { sendLaterButtonLabel() }
            },
            dismissButton = { TextButton(onClick = { offlineAsk = false }) { offlineCancelLabel() } },
        )
    }
    DocumentKindDialogs(extras, viewModel, navController)
}

@Composable
private fun HeaderField(
    leadingIcon: @Composable () -> Unit,
    text: String,
    clearIcon: @Composable () -> Unit = {},
    onClear: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    OutlinedCard(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 3.dp)) {
        Row(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            leadingIcon()
            Spacer(Modifier.width(8.dp))
            Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            if (onClear != null) IconButton(onClick = onClear, content = clearIcon)
        }
    }
}

@Composable
private fun LocationPickDialog(
    title: @Composable () -> Unit,
    locations: List<LocationDTO>,
    onDismiss: () -> Unit,
    onPick: (LocationDTO) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title,
        text = {
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                items(locations, key = { it.id }) { loc ->
                    Text(loc.name, Modifier.fillMaxWidth().clickable { onPick(loc) }.padding(vertical = 10.dp))
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { with(OrderDocumentScreenDialogLabels) { locationPickCloseLabel() } } },
    )
}

@Composable
private fun PartnerPickDialog(partners: List<PartnerDTO>, groups: List<PartnersGroupDTO>, onDismiss: () -> Unit, onPick: (PartnerDTO) -> Unit) {
    var search by remember { mutableStateOf("") }
    val groupId = remember { mutableStateOf<Int?>(null) }
    val searchFocus = remember { FocusRequester() }
    val tokens = CatalogTextSearch.tokens(search)
    val shown = partners.filter { p ->
        val text = CatalogTextSearch.normalizeField(listOfNotNull(p.company, p.code, p.city, p.vatId, p.bulstat).joinToString(" "))
        tokens.all { text.contains(it) } && partnerInGroup(groups, groupId.value, p)
    }
    val row = PartnerItemContent(shown, onPick)
    AlertDialog(
        onDismissRequest = onDismiss,
        text = {
            Column {
                OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth().focusRequester(searchFocus), singleLine = true,
                    leadingIcon = OrderDocumentScreenLabels.personLeadingIcon)
                PartnerGroupFilterButton(groups, groupId, { search = it }, searchFocus)
                LazyColumn(Modifier.heightIn(max = 360.dp)) { items(shown.size) { i -> row(this, i) } }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { with(OrderDocumentScreenDialogLabels) { partnerPickCloseLabel() } } },
    )
}
