/*
 * Converts a NewOrderUiState into offline-queue payloads for PendingOperationsStore, and rebuilds
 * OrderRow lists from those payloads or from a saved revision draft. The build functions only read
 * the state. The restore functions look up each stored good id in state.items, so items must be
 * loaded before restoring, and lines whose good is missing are dropped. Linked reference documents
 * are stored as Gson JSON strings, and deserializeLinkedReferenceDocs reads them back. The queue
 * kind, label and exit navigation depend on comparing orderDraftStyle with the private style
 * constants.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanlavo.fastgett.data.local.PendingOperationsStore
import com.lanlavo.fastgett.data.local.QueueEntryKind
import com.lanlavo.fastgett.data.local.QueuedOperationPayload
import com.lanlavo.fastgett.data.local.QueuedProductionPayload
import com.lanlavo.fastgett.data.local.QueuedTransferPayload
import com.lanlavo.fastgett.data.model.CreateOperationDTO
import com.lanlavo.fastgett.data.model.CreateProductionBatchRequestDTO
import com.lanlavo.fastgett.data.model.MicroinvestDraftLineDTO
import com.lanlavo.fastgett.data.model.MicroinvestDraftRequestDTO
import com.lanlavo.fastgett.data.model.OperationType
import com.lanlavo.fastgett.data.model.ProductionBatchLineDTO
import com.lanlavo.fastgett.util.OperationDraftPreferences.Op

import java.lang.reflect.Type

/**
 * Draft-style keys, compared by exact string equality with NewOrderUiState.orderDraftStyle.
 */
private const val ORDER_DRAFT_STYLE_WRITE_OFF = "write_off"

private const val ORDER_DRAFT_STYLE_TRANSFER = "transfer"

private const val ORDER_DRAFT_STYLE_DELIVERY = "delivery"

private const val ORDER_DRAFT_STYLE_PRODUCTION = "production"

/**
 * Gson needs the full generic type here, because a raw List type would deserialize elements as
 * maps instead of DeliveryRequestDocUi.
 */
private val linkedReferenceDocsType: Type = object : TypeToken<List<DeliveryRequestDocUi>>() {}.type

private const val ORDER_DRAFT_STYLE_SALE = "sale"

private const val ORDER_DRAFT_STYLE_REVISION = "revision"

/**
 * Процедуры офлайн-очереди: сохранение операций и payload-объектов.
 */
fun operationLabelForState(state: NewOrderUiState, miDraft: Boolean): String =
    PendingOperationsStore.operationLabel(
        PendingOperationsStore.operationTypeForDraftStyle(state.orderDraftStyle),
        if (miDraft) {
            // An MI draft takes precedence over the draft style.
            QueueEntryKind.MI_DRAFT
        } else {
            // Only production and transfer have their own entry kind, and every other style is
            // labelled as a plain operation.
            when (state.orderDraftStyle) {
                ORDER_DRAFT_STYLE_PRODUCTION -> QueueEntryKind.PRODUCTION
                ORDER_DRAFT_STYLE_TRANSFER -> QueueEntryKind.TRANSFER
                else -> QueueEntryKind.OPERATION
            }
        }
    )

fun buildQueuedProductionPayload(state: NewOrderUiState, request: CreateProductionBatchRequestDTO): QueuedProductionPayload {
    // In raw-material view, recipe accounts come from the other pane, because selectedRows then
    // holds the raw side.
    val rowsForRecipeLookup = if (state.productionShowRaw) state.productionOtherPaneRows else state.selectedRows
    // Skips rows with a null or non-positive account. Keys are good ids as strings, matching the
    // lookup in restoreProductionRowsFromQueued. A duplicate good id keeps the last row's account.
    val recipeAcctByGoodId = rowsForRecipeLookup.mapNotNull { row ->
        val acct = row.productionRecipeAcct?.takeIf { it > 0 } ?: return@mapNotNull null
        row.item.id.toString() to acct
    }.toMap()
    return QueuedProductionPayload(
        request = request,
        recipeAcctByGoodId = recipeAcctByGoodId,
        sideRaw = state.productionShowRaw,
    )
}

fun restoreProductionRowsFromQueued(
    state: NewOrderUiState,
    lines: List<ProductionBatchLineDTO>,
    recipeAcctsByGoodId: Map<String, Int>,
    asProduct: Boolean,
): List<OrderRow> =
    lines.mapNotNull { line ->
        if (line.goodId <= 0 || line.qtty <= 1e-9) return@mapNotNull null
        // Lines with a non-positive good id or a near-zero quantity are dropped first, then lines
        // whose good is not in state.items.
        val item = state.items.firstOrNull { it.id == line.goodId } ?: return@mapNotNull null
        // A blank lot becomes "NA", a null lotId becomes 1 and a non-positive priceIn becomes
        // null. With asProduct true and the map {"7": 12}, good 7 gets account 12. With asProduct
        // false it gets null.
        OrderRow(
            item = item,
            quantity = line.qtty,
            priceOut = line.priceOut.coerceAtLeast(0.0),
            priceIn = line.priceIn.takeIf { it > 0 },
            lot = line.lot.takeIf { it.isNotBlank() } ?: "NA",
            lotId = line.lotId ?: 1,
            lotEndDate = line.lotEndDate,
            lotProductionDate = line.lotProductionDate,
            lotSerialNo = line.lotSerialNo,
            storageLocation = line.storageLocation,
            productionRecipeAcct = if (asProduct) recipeAcctsByGoodId[line.goodId.toString()]?.takeIf { it > 0 } else null,
        )
    }

/**
 * A revision returns home after send-later, while every other style opens a fresh document of the
 * same operation.
 */
fun afterSendLaterForState(state: NewOrderUiState): AfterOfflineSendLater =
    if (state.orderDraftStyle == ORDER_DRAFT_STYLE_REVISION) {
        AfterOfflineSendLater.GO_HOME
    } else {
        AfterOfflineSendLater.NEW_SAME_OPERATION
    }

fun requestComparisonQtyByGoodIdFromDocs(
    deliveryDocs: List<DeliveryRequestDocUi>,
    customerDocs: List<DeliveryRequestDocUi>,
): Map<Int, Double> {
    // Delivery-request docs win, and customer-order docs are used only when there are no delivery
    // docs, so the two are never mixed.
    val fromDocs = when {
        deliveryDocs.isNotEmpty() -> deliveryDocs.flatMap { it.lines }
        customerDocs.isNotEmpty() -> customerDocs.flatMap { it.lines }
        else -> emptyList()
    }
    // Quantities are summed per good. Lines for good 5 with quantities 2 and 3 give 5.0. A null
    // itemId skips the line and a null quantity adds 0.
    return buildMap {
        fromDocs.forEach { line ->
            val goodId = line.itemId ?: return@forEach
            val qty = line.quantity ?: 0.0
            put(goodId, (get(goodId) ?: 0.0) + qty)
        }
    }
}

fun withLinkedReferenceDocs(
    state: NewOrderUiState,
    deliveryDocs: List<DeliveryRequestDocUi>,
    customerDocs: List<DeliveryRequestDocUi>,
): NewOrderUiState {
    val requestQty = requestComparisonQtyByGoodIdFromDocs(deliveryDocs, customerDocs)
    // The number sets and the document lists are replaced together, so they stay in step.
    // Duplicate numbers collapse in the set but stay in the list.
    return state.copy(
        linkedDeliveryRequestDocumentNumbers = deliveryDocs.map { it.documentNumber }.toSet(),
        linkedDeliveryRequestDocuments = deliveryDocs,
        linkedCustomerOrderDocumentNumbers = customerDocs.map { it.documentNumber }.toSet(),
        linkedCustomerOrderDocuments = customerDocs,
        requestComparisonQtyByGoodId = requestQty,
    )
}

fun serializeLinkedReferenceDocs(docs: List<DeliveryRequestDocUi>): String? {
    // Returns null for an empty list, so the payload field is absent rather than an empty array.
    if (docs.isEmpty()) return null
    return Gson().toJson(docs)
}

fun deserializeLinkedReferenceDocs(json: String?): List<DeliveryRequestDocUi> {
    // Null, blank or malformed JSON all yield an empty list, and a literal JSON null also becomes
    // empty through orEmpty.
    if (json.isNullOrBlank()) return emptyList()
    return runCatching {
        Gson().fromJson<List<DeliveryRequestDocUi>>(json, linkedReferenceDocsType).orEmpty()
    }.getOrDefault(emptyList())
}

/**
 * Location falls back to the first row's objectId, then to 0. A note that is blank after trimming
 * is stored as null.
 */
fun buildQueuedOperationPayload(
    state: NewOrderUiState,
    rows: List<CreateOperationDTO>,
): QueuedOperationPayload =
    QueuedOperationPayload(
        rows = rows,
        partnerId = state.selectedPartner?.id,
        locationId = state.selectedLocation?.id ?: rows.firstOrNull()?.objectId ?: 0,
        note = state.note.trim().takeIf { it.isNotEmpty() },
        documentDiscountPercent = state.documentDiscountPercent,
        orderDraftStyle = state.orderDraftStyle,
        selectedOperationType = state.selectedOperationType,
        linkedDeliveryRequestDocumentsJson = serializeLinkedReferenceDocs(state.linkedDeliveryRequestDocuments),
        linkedCustomerOrderDocumentsJson = serializeLinkedReferenceDocs(state.linkedCustomerOrderDocuments),
    )

/**
 * Transfers keep only customer-order links, and delivery-request links are not queued with them.
 */
fun buildQueuedTransferPayload(
    state: NewOrderUiState,
    sourceObjectId: Int,
    destObjectId: Int,
    lines: List<CreateOperationDTO>,
): QueuedTransferPayload =
    QueuedTransferPayload(
        sourceLocationId = sourceObjectId,
        destinationLocationId = destObjectId,
        lines = lines,
        note = state.note.trim().takeIf { it.isNotEmpty() },
        linkedCustomerOrderDocumentsJson = serializeLinkedReferenceDocs(state.linkedCustomerOrderDocuments),
    )

/**
 * Unlike the queue payloads, the note is saved untrimmed, and the loaded-from-stock set is turned
 * into a list for Gson.
 */
fun revisionDraftJsonFromState(state: NewOrderUiState): String {
    val draft = RevisionPendingDraft(
        selectedOperationType = state.selectedOperationType,
        orderDraftStyle = state.orderDraftStyle,
        partnerId = state.selectedPartner?.id,
        locationId = state.selectedLocation?.id,
        note = state.note,
        documentDiscountPercent = state.documentDiscountPercent,
        rows = state.selectedRows.map { row ->
            RevisionPendingRow(
                itemId = row.item.id,
                quantity = row.quantity,
                priceOut = row.priceOut,
                priceIn = row.priceIn,
                lineDiscountPercent = row.lineDiscountPercent,
                lot = row.lot,
                lotId = row.lotId,
                lotEndDate = row.lotEndDate,
                lotProductionDate = row.lotProductionDate,
                lotSerialNo = row.lotSerialNo,
                storageLocation = row.storageLocation,
                vatRatePercent = row.vatRatePercent,
                revisionSystemQty = row.revisionSystemQty,
                revisionExtraHighlight = row.revisionExtraHighlight,
                revisionCountedExplicit = row.revisionCountedExplicit,
            )
        },
        revisionGoodsLoadedFromStock = state.revisionGoodsLoadedFromStock.toList(),
    )
    return Gson().toJson(draft)
}

fun restoreRowsFromRevisionPending(
    state: NewOrderUiState,
    draft: RevisionPendingDraft,
    maxAllowed: Double,
): List<OrderRow> =
    draft.rows.mapNotNull { row ->
        val item = state.items.firstOrNull { it.id == row.itemId } ?: return@mapNotNull null
        // Quantity and price are clamped at zero and the discount is clamped to 0..maxAllowed,
        // where coerceIn throws if maxAllowed is negative. VAT comes from the row, or else from
        // the item clamped to 0..100, or else 0.
        OrderRow(
            item = item,
            quantity = row.quantity.coerceAtLeast(0.0),
            priceOut = row.priceOut.coerceAtLeast(0.0),
            priceIn = row.priceIn,
            lineDiscountPercent = row.lineDiscountPercent.coerceIn(0.0, maxAllowed),
            lot = row.lot,
            lotId = row.lotId,
            lotEndDate = row.lotEndDate,
            lotProductionDate = row.lotProductionDate,
            lotSerialNo = row.lotSerialNo,
            storageLocation = row.storageLocation,
            vatRatePercent = row.vatRatePercent ?: (item.vatRatePercent ?: 0.0).coerceIn(0.0, 100.0),
            revisionSystemQty = row.revisionSystemQty,
            revisionExtraHighlight = row.revisionExtraHighlight,
            revisionCountedExplicit = row.revisionCountedExplicit,
        )
    }

fun restoreRowsFromQueuedOperation(
    state: NewOrderUiState,
    payload: QueuedOperationPayload,
    maxAllowed: Double,
): List<OrderRow> =
    payload.rows.mapNotNull { line ->
        val item = state.items.firstOrNull { it.id == line.goodId } ?: return@mapNotNull null
        // The DTO discount is clamped to 0..maxAllowed and a null lotId becomes 1. VAT and
        // revision fields are left at OrderRow defaults.
        OrderRow(
            item = item,
            quantity = line.qtty.coerceAtLeast(0.0),
            priceOut = line.priceOut.coerceAtLeast(0.0),
            priceIn = line.priceIn,
            lineDiscountPercent = line.discount.coerceIn(0.0, maxAllowed),
            lot = line.lot,
            lotId = line.lotId ?: 1,
            lotEndDate = line.lotEndDate,
            lotSerialNo = line.lotSerialNo,
            lotProductionDate = line.lotProductionDate,
            storageLocation = line.storageLocation,
        )
    }

fun restoreRowsFromTransferLines(
    state: NewOrderUiState,
    lines: List<CreateOperationDTO>,
): List<OrderRow> =
    lines.mapNotNull { line ->
        val item = state.items.firstOrNull { it.id == line.goodId } ?: return@mapNotNull null
        // Transfer lines restore no discount, and a null lotId becomes 1.
        OrderRow(
            item = item,
            quantity = line.qtty.coerceAtLeast(0.0),
            priceOut = line.priceOut.coerceAtLeast(0.0),
            priceIn = line.priceIn,
            lot = line.lot,
            lotId = line.lotId ?: 1,
            lotEndDate = line.lotEndDate,
            lotSerialNo = line.lotSerialNo,
            lotProductionDate = line.lotProductionDate,
            storageLocation = line.storageLocation,
        )
    }

/**
 * Maps the operation to an OperationType code. Transfer and every other unlisted op map to SALE.
 */
fun miDraftOperationTypeForOp(op: Op): Int = when (op) {
    Op.Delivery -> OperationType.PURCHASE
    Op.WriteOff -> OperationType.WRITE_OFF
    Op.Revision -> OperationType.STOCK_TAKING
    else -> OperationType.SALE
}

/**
 * formId is the current epoch time in seconds, so two drafts built within the same second share a
 * formId. destObjectId is null when no transfer destination is chosen.
 */
fun buildMicroinvestDraftRequest(
    state: NewOrderUiState,
    op: Op,
    objectId: Int,
    lines: List<MicroinvestDraftLineDTO>,
): MicroinvestDraftRequestDTO =
    MicroinvestDraftRequestDTO(
        kind = op.miDraftKind,
        formId = System.currentTimeMillis() / 1000,
        partnerId = when (op) {
            // Revision and transfer always send partner id 1. Other operations send the partner
            // id, or 1 when no partner is selected.
            Op.Revision, Op.Transfer -> 1
            else -> state.selectedPartner?.id ?: 1
        },
        objectId = objectId,
        operatorId = state.currentUserId,
        destObjectId = state.transferDestinationLocation?.id,
        note = state.note.trim().takeIf { it.isNotEmpty() },
        lines = lines,
    )

/**
 * The pending-queue check comes first, so a revision with more queued entries checks the queue
 * instead of going home.
 */
fun successExitModeForCurrentSubmit(
    state: NewOrderUiState,
    hasMorePending: Boolean,
): SuccessExitMode = when {
    hasMorePending -> SuccessExitMode.CHECK_QUEUE_THEN_EXIT
    state.orderDraftStyle == ORDER_DRAFT_STYLE_REVISION -> SuccessExitMode.POP_HOME
    else -> SuccessExitMode.STAY_RESET
}

fun hasPendingQueueForState(
    store: PendingOperationsStore,
    state: NewOrderUiState,
    miDraft: Boolean,
    excludeId: Long? = null,
): Boolean {
    // Only the first pending entry for this style is checked. If its id is 42 and excludeId is 42,
    // the result is false even when later entries exist.
    val pending = store.firstPendingForDraftStyle(state.orderDraftStyle, miDraft) ?: return false
    return excludeId == null || pending.id != excludeId
}

/**
 * A null raw string makes Gson return null, and malformed JSON is caught, so either way the result
 * is null.
 */
fun pendingRevisionDraft(raw: String?): RevisionPendingDraft? =
    runCatching { Gson().fromJson(raw, RevisionPendingDraft::class.java) }.getOrNull()

fun applyRevisionPendingToState(
    state: NewOrderUiState,
    raw: String,
    maxAllowed: Double,
): NewOrderUiState? {
    // Returns null when the draft cannot be parsed, so the caller can keep its state.
    val draft = pendingRevisionDraft(raw) ?: return null
    // If the saved location is not in state.locations, selectedLocation becomes null, but
    // revisionDraftRestoredLocationId still keeps the saved id. The document discount is clamped
    // with the same maxAllowed as the rows.
    return state.copy(
        selectedRows = restoreRowsFromRevisionPending(state, draft, maxAllowed),
        selectedLocation = draft.locationId?.let { id ->
            state.locations.firstOrNull { it.id == id }
        },
        note = draft.note,
        documentDiscountPercent = OrdersViewModel.clampDocumentDiscountPercent(draft.documentDiscountPercent, maxAllowed),
        revisionDraftRestoredLocationId = draft.locationId,
        revisionGoodsLoadedFromStock = draft.revisionGoodsLoadedFromStock.toSet(),
    )
}

/**
 * Thin wrappers that pass the pending-revision JSON through to the store unchanged.
 */
fun savePendingRevision(store: PendingOperationsStore, json: String) =
    store.savePendingRevision(json)

fun clearPendingRevision(store: PendingOperationsStore) =
    store.clearPendingRevision()

fun hasPendingRevision(store: PendingOperationsStore): Boolean =
    store.hasPendingRevision()
