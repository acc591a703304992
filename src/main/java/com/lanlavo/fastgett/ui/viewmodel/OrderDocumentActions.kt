/*
 * Edits the new-document state held in _newOrderState and turns it into Manager requests that save
 * the document, queue it for later, restore a queued entry or preview price rules. Most row and
 * discount edits go through edit, which replaces the whole state value. Rows are sent only after
 * documentLines has built them, and it drops rows with no quantity. submitDocument sends a MI
 * draft, a transfer or an operation, and on success it updates changed sale prices, marks the
 * linked reference documents as transformed, marks a resumed queue entry as sent and resets the
 * document through afterSaved. resumeFirstPendingEntry returns the entry id that
 * DocumentSubmitSpec.resumedQueueEntryId carries, so a later submit marks that entry sent and a
 * later queue removes it.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.content.Context
import com.google.gson.JsonParser
import com.lanlavo.fastgett.data.local.PendingOperationsStore
import com.lanlavo.fastgett.data.local.PendingQueueEntry
import com.lanlavo.fastgett.data.local.QueueEntryKind
import com.lanlavo.fastgett.data.model.CreateOperationDTO
import com.lanlavo.fastgett.data.model.CreateTransferBatchRequestDTO
import com.lanlavo.fastgett.data.model.CreateTransformationRequestDTO
import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.data.model.LocationDTO
import com.lanlavo.fastgett.data.model.MicroinvestDraftLineDTO
import com.lanlavo.fastgett.data.model.OperationType
import com.lanlavo.fastgett.data.model.PriceRulePreviewBatchRequestDTO
import com.lanlavo.fastgett.data.model.PriceRulePreviewRequestDTO
import com.lanlavo.fastgett.data.model.StoreDTO
import com.lanlavo.fastgett.data.model.UpdateSalePriceRequestDTO
import com.lanlavo.fastgett.data.network.MicroinvestApiService
import com.lanlavo.fastgett.util.OperationDraftPreferences
import com.lanlavo.fastgett.util.OperationDraftPreferences.Op
import com.lanlavo.fastgett.util.SettingsDiagnostics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Резултат от записа на документ на екрана за документи. */
sealed class DocumentSubmitOutcome {
    /**
     * documentNumber is null when the success response has no document_number.
     */
    data class Saved(val documentNumber: Int?) : DocumentSubmitOutcome()
    /**
     * Returned only when SettingsDiagnostics classes the failure as a network or connection
     * failure, and the rows stay on screen.
     */
    object ManagerUnreachable : DocumentSubmitOutcome()
    /**
     * message is the server's "message" field, the HTTP code, or the exception text.
     */
    data class Failed(val message: String) : DocumentSubmitOutcome()
}

/** Какво записва екранът: вид операция, вид по настройките, трансфер, ПОС и плащане след запис. */
data class DocumentSubmitSpec(
    val operationType: Int,
    val op: Op,
    val isTransfer: Boolean,
    val isPurchase: Boolean,
    val isPos: Boolean,
    val settleAfterSave: Boolean,
    /** Записът от опашката, върнат в документа с „Неизпратена операция“. */
    val resumedQueueEntryId: Long? = null,
)

/**
 * Reads the current value, applies change to it and writes the result back, so each helper below
 * gives only the new copy.
 */
private fun OrdersViewModel.edit(change: NewOrderUiState.() -> NewOrderUiState) {
    _newOrderState.value = _newOrderState.value.change()
}

/**
 * An out-of-range index leaves the state unchanged.
 */
fun OrdersViewModel.updateRow(index: Int, row: OrderRow) = edit {
    if (index !in selectedRows.indices) this
    else copy(selectedRows = selectedRows.mapIndexed { i, r -> if (i == index) row else r })
}

/**
 * The clamp uses the maximum allowed for this state, so the stored document discount never exceeds
 * what the partner or user may get.
 */
fun OrdersViewModel.setDocumentDiscountPercent(value: Double) = edit {
    copy(documentDiscountPercent = OrdersViewModel.clampDocumentDiscountPercent(value, allowedMaxDiscountPercent(this)))
}

/** „Приложи отстъпка“: отстъпка на реда за всички стоки или само за тези без отстъпка. */
fun OrdersViewModel.applyLineDiscountToRows(percent: Double, onlyUndiscounted: Boolean) = edit {
    // The requested percent is clamped first, so 15 with a maximum of 10 stores 10 on each row it
    // touches.
    val p = percent.coerceIn(0.0, allowedMaxDiscountPercent(this))
    // With onlyUndiscounted, any row whose discount is above 1e-9 counts as already discounted and
    // keeps its own value.
    copy(selectedRows = selectedRows.map { r -> if (onlyUndiscounted && r.lineDiscountPercent > 1e-9) r else r.copy(lineDiscountPercent = p) })
}

/**
 * The document discount and per-partner prices and markers are cleared together with the partner.
 */
fun OrdersViewModel.clearPartner() = edit {
    copy(selectedPartner = null, documentDiscountPercent = 0.0, lastPrices = emptyMap(), partnerItemMarkers = emptyMap())
}

/** Трансфер: целевият обект; смяната му изчиства редовете и поръчките. */
fun OrdersViewModel.setTransferDestination(location: LocationDTO?) = edit {
    withLinkedReferenceDocs(copy(transferDestinationLocation = location, selectedRows = emptyList()), emptyList(), emptyList())
}

/** Изчиства редовете и свързаните документи (смяна на обект, „Изчистване“). */
fun OrdersViewModel.clearDocumentRows() = edit {
    withLinkedReferenceDocs(copy(selectedRows = emptyList()), emptyList(), emptyList())
}

/** Доставка: свързва избраните заявки с документа. */
fun OrdersViewModel.applyDeliveryRequestSelection(docs: List<DeliveryRequestDocUi>) = edit {
    withLinkedReferenceDocs(this, docs, linkedCustomerOrderDocuments)
}

/**
 * „Зареди всички“: всеки ред от свързаните документи, чиято стока още не е в документа, става
 * ред (доставка: заявеното количество; продажба и трансфер: поръчаното, до наличното). Дава броя
 * на добавените редове.
 */
fun OrdersViewModel.addAllReferenceLines(isPurchase: Boolean): Int {
    val s = _newOrderState.value
    val inRows = s.selectedRows.map { it.item.id }.toSet()
    // Lines from both linked lists are pooled, and lines without an item id are skipped.
    val lines = (s.linkedDeliveryRequestDocuments + s.linkedCustomerOrderDocuments).flatMap { it.lines }
        .filter { it.itemId != null && it.itemId !in inRows }
    // A line counts as added when the add call returns a non-negative value.
    return lines.count { line ->
        if (isPurchase) addPurchaseRowFromRequestSwipe(line.itemId!!, line.quantity ?: 0.0, line.note?.trim()?.takeIf { it.isNotEmpty() }) >= 0
        else addSaleRowFromOrderSwipe(line) >= 0
    }
}

/**
 * Добавя стоката от избора на стоки (или заменя реда [replaceIndex]): количество, цена, отстъпка
 * и партида от склада ([storeLot]) или въведена ([lotText], [lotEndDate], [lotSerialNo]); доставката
 * носи и новата продажна цена ([newSalePrice]).
 */
fun OrdersViewModel.addPickedRow(
    item: ItemDTO,
    qty: Double,
    price: Double,
    discountPercent: Double,
    storeLot: StoreDTO?,
    lotText: String?,
    lotEndDate: String?,
    lotSerialNo: String?,
    isPurchase: Boolean,
    replaceIndex: Int?,
    newSalePrice: Double? = null,
) {
    // A replaceIndex outside the rows yields no old row, so the picked row is appended instead of
    // replacing one.
    val s = _newOrderState.value
    val old = replaceIndex?.let { s.selectedRows.getOrNull(it) }
    // Purchases default to the item's purchase price and other documents to salePriceFor; an
    // entered price that differs by more than 1e-9 flags the row as overridden.
    val defaultPrice = if (isPurchase) item.priceIn ?: 0.0 else salePriceFor(item, s)
    // A replaced row starts from the old row and so keeps its lot fields unless a branch below
    // sets them.
    var row = (old ?: OrderRow(item = item, quantity = qty, priceOut = defaultPrice, priceIn = item.priceIn,
        vatRatePercent = (item.vatRatePercent ?: 0.0).coerceIn(0.0, 100.0))).copy(
        item = item,
        quantity = qty,
        priceOut = price,
        lineDiscountPercent = discountPercent.coerceIn(0.0, allowedMaxDiscountPercent(s)),
        userOverriddenPrice = (old?.userOverriddenPrice ?: false) || kotlin.math.abs(price - defaultPrice) > 1e-9,
    )
    // A store lot supplies lot, dates, serial and location, with a blank lot stored as "NA" and a
    // null lotId stored as 1; for sales its price becomes the row's purchase price.
    if (storeLot != null) {
        row = row.copy(
            lot = storeLot.lot?.takeIf { it.isNotBlank() } ?: "NA", lotId = storeLot.lotId ?: 1,
            lotEndDate = normalizeLotMetaDateForStorage(storeLot.endDate), lotSerialNo = storeLot.serialNumber,
            lotProductionDate = normalizeLotMetaDateForStorage(storeLot.lotProductionDate),
            storageLocation = storeLot.storageLocation, priceIn = if (isPurchase) row.priceIn else storeLot.price ?: row.priceIn,
        )
    } else if (isPurchase) {
        // A typed purchase lot gets lotId 0, which documentLines sends as a null lot id.
        row = row.copy(
            newSalePriceOut = newSalePrice, baseSalePriceOut = salePriceFor(item, s),
            lot = lotText?.trim()?.takeIf { it.isNotEmpty() } ?: "NA", lotId = 0,
            lotEndDate = normalizeLotMetaDateForStorage(lotEndDate), lotSerialNo = lotSerialNo?.trim()?.takeIf { it.isNotEmpty() },
        )
    }
    // old is non-null only when replaceIndex pointed at an existing row, so the row is replaced in
    // place at that index.
    edit {
        if (old != null) copy(selectedRows = selectedRows.mapIndexed { i, r -> if (i == replaceIndex) row else r })
        else copy(selectedRows = selectedRows + row)
    }
}

/**
 * Последните 10 документа от вид [operationType] на партньора (заявки за доставка 12, поръчки
 * на клиенти 19), всеки с редовете си; най-новият първи.
 */
suspend fun OrdersViewModel.fetchReferenceDocuments(operationType: Int, partnerId: Int?, objectId: Int?): List<DeliveryRequestDocUi> =
    withContext(Dispatchers.IO) {
        // A non-successful response throws and is not turned into an empty list.
        val resp = api.getOperations(operationType, partnerId = partnerId, objectId = objectId)
        if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code()}")
        // Lines are grouped by document number into one document each, ordered with
        // DeliveryPartnerDocsComparator, cut to ten and rebuilt with the number parsed back to
        // Int.
        resp.body().orEmpty().groupBy { it.documentNumber.toString() }.entries
            .sortedWith(DeliveryPartnerDocsComparator())
            .take(10)
            .map { DeliveryRequestDocUi(it.key.toInt(), it.value) }
    }

/**
 * All lines of one submit share this timestamp, in the pattern yyyy-MM-dd HH:mm:ss.
 */
private fun nowText(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

/** Редовете на документа за Manager; доставката носи доставната цена в price_in. */
internal fun OrdersViewModel.documentLines(state: NewOrderUiState, spec: DocumentSubmitSpec): List<CreateOperationDTO> {
    // The discount maximum is read once from the passed state and used for every line.
    val max = allowedMaxDiscountPercent(state)
    // A transfer always uses the transfer operation type, whatever spec.operationType holds.
    val type = if (spec.isTransfer) OperationType.TRANSFER else spec.operationType
    // A purchase uses the chosen delivery date, and every other document uses today's date.
    val date = if (spec.isPurchase) state.deliveryDate.toString() else LocalDate.now().toString()
    val realTime = nowText()
    // Rows with quantity at or below 1e-9 are dropped. For a purchase the entered price goes to
    // priceIn and priceOut carries the new or current sale price; the document note is used only
    // for lines without their own note.
    return state.selectedRows.filter { it.quantity > 1e-9 }.map { r ->
        CreateOperationDTO(
            operationType = type,
            partnerId = if (spec.isTransfer) null else state.selectedPartner?.id,
            objectId = state.selectedLocation?.id ?: 0,
            userId = state.currentUserId,
            operatorId = state.currentUserId,
            goodId = r.item.id,
            qtty = r.quantity,
            priceOut = if (spec.isPurchase) r.newSalePriceOut ?: salePriceFor(r.item, state) else r.priceOut,
            priceIn = if (spec.isPurchase) r.priceOut else r.priceIn,
            discount = if (spec.isPurchase) r.lineDiscountPercent
            else OrdersViewModel.effectiveDiscountPercent(state.documentDiscountPercent, r.lineDiscountPercent, max),
            vatRate = r.vatRatePercent,
            lot = r.lot,
            lotId = r.lotId.takeIf { it > 0 },
            lotEndDate = r.lotEndDate,
            lotSerialNo = r.lotSerialNo,
            lotProductionDate = r.lotProductionDate,
            storageLocation = r.storageLocation,
            note = r.lineNote ?: state.note.trim().takeIf { it.isNotEmpty() },
            date = date,
            userRealTime = realTime,
        )
    }
}

/**
 * A transfer never goes as a MI draft, whatever the preference for spec.op says.
 */
private fun OrdersViewModel.miDraftEnabled(context: Context, spec: DocumentSubmitSpec): Boolean =
    !spec.isTransfer && OperationDraftPreferences.isMiDraftEnabled(context, spec.op)

/**
 * Each draft line takes the purchase price for deliveries, with null read as 0.0, and the sale
 * price for other documents.
 */
private fun OrdersViewModel.miDraftRequest(state: NewOrderUiState, spec: DocumentSubmitSpec, lines: List<CreateOperationDTO>) =
    buildMicroinvestDraftRequest(
        state, spec.op, state.selectedLocation?.id ?: 0,
        lines.map { MicroinvestDraftLineDTO(it.goodId, it.qtty, if (spec.isPurchase) it.priceIn ?: 0.0 else it.priceOut, it.discount, it.lot, it.note) },
    )

/** Документът е приет: нов празен документ от същия вид, с плащане след запис, където се иска. */
private fun OrdersViewModel.afterSaved(state: NewOrderUiState, spec: DocumentSubmitSpec, docNo: Int?, hasMorePending: Boolean) {
    // A settlement is prepared only for POS or settle-after-save documents that got a number and
    // have a partner; the amount comes from the rows as they were before saving.
    val settle = if ((spec.isPos || spec.settleAfterSave) && docNo != null && state.selectedPartner != null) {
        PendingSettlementAfterSale(
            operationType = spec.operationType, documentNumber = docNo, partnerId = state.selectedPartner.id,
            amount = OrdersViewModel.orderNetTotal(state.selectedRows, state.documentDiscountPercent, allowedMaxDiscountPercent(state)),
        )
    } else null
    // Rows, note and both linked lists are cleared and the success flags are set, so the screen
    // starts a new document of the same kind.
    edit {
        withLinkedReferenceDocs(
            copy(
                selectedRows = emptyList(), note = "", success = true, error = null, isSaving = false,
                lastSubmittedDocumentNumber = docNo, successExitMode = successExitModeForCurrentSubmit(state, hasMorePending),
                pendingSettlementAfterSale = settle,
            ),
            emptyList(), emptyList(),
        )
    }
}

/** Новата продажна цена от доставката се записва в номенклатурата, в ценовата група на обекта. */
private suspend fun OrdersViewModel.updateChangedSalePrices(state: NewOrderUiState) {
    // The catalogue price is computed without the partner, so a partner-specific price does not
    // count as a change.
    val catalogue = state.copy(selectedPartner = null)
    // Only rows whose new sale price differs from the catalogue price by more than 1e-9 are sent.
    state.selectedRows.filter { r -> r.newSalePriceOut?.let { kotlin.math.abs(it - salePriceFor(r.item, catalogue)) > 1e-9 } == true }.forEach { r ->
        runCatching {
            // Each update is wrapped on its own, so one failed update does not stop the rest. The
            // price group falls back to 2 and the object id to 0.
            api.updateItemSalePrice(UpdateSalePriceRequestDTO(r.item.id, state.selectedLocation?.priceGroup ?: 2, r.newSalePriceOut!!, state.selectedLocation?.id ?: 0, state.currentUserId))
        }
    }
}

/** Документите-основание се отбелязват в Manager като прехвърлени в документа [toType] № [toNumber]. */
suspend fun transformReferenceDocuments(api: MicroinvestApiService, docs: List<DeliveryRequestDocUi>, toType: Int, toNumber: Int, userId: Int) =
    docs.forEach { doc ->
        val type = doc.lines.firstOrNull()?.operationType ?: return@forEach
        // A document without lines is skipped, its type comes from its first line, and a failed
        // call for one document does not stop the others.
        runCatching { api.createTransformation(CreateTransformationRequestDTO(type, doc.documentNumber, type, doc.documentNumber, toType, toNumber, userId)) }
    }

/**
 * Записва документа в Manager: МИ чернова, ако настройките я искат, трансфер или операция.
 * Без връзка с Manager дава [DocumentSubmitOutcome.ManagerUnreachable] и документът остава.
 */
suspend fun OrdersViewModel.submitDocument(context: Context, spec: DocumentSubmitSpec): DocumentSubmitOutcome {
    // The state is read once, so edits made while the request runs do not change what is sent or
    // what afterSaved resets.
    val state = _newOrderState.value
    val lines = documentLines(state, spec)
    // Returns before isSaving is set, so an empty document leaves the state as it was.
    if (lines.isEmpty()) return DocumentSubmitOutcome.Failed("Няма стоки с количество.")
    edit { copy(isSaving = true, error = null) }
    val miDraft = miDraftEnabled(context, spec)
    // runCatching wraps the whole IO block, so network exceptions and parsing errors all reach
    // getOrElse below.
    val result = runCatching {
        withContext(Dispatchers.IO) {
            // The MI draft check comes first, so a draft-enabled purchase or sale never uses
            // createOperation.
            val resp = when {
                miDraft -> api.createMicroinvestDraft(miDraftRequest(state, spec, lines))
                spec.isTransfer -> api.createTransfer(
                    CreateTransferBatchRequestDTO(state.selectedLocation?.id ?: 0, state.transferDestinationLocation?.id ?: 0, lines)
                )
                else -> api.createOperation(lines)
            }
            // Both success and error bodies are read as text; text that is not a JSON object
            // leaves json null, and a failure then shows only the HTTP code.
            val text = (if (resp.isSuccessful) resp.body() else resp.errorBody())?.string().orEmpty()
            val json = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
            if (!resp.isSuccessful) {
                DocumentSubmitOutcome.Failed(json?.get("message")?.takeUnless { it.isJsonNull }?.asString ?: "HTTP ${resp.code()}")
            } else {
                // Price updates and transformations run only for real documents, not drafts;
                // transformations also need a document number and use the first line's type, which
                // is the transfer type for transfers.
                val docNo = json?.get("document_number")?.takeUnless { it.isJsonNull }?.asInt
                if (!miDraft && spec.isPurchase) updateChangedSalePrices(state)
                if (!miDraft && docNo != null) transformReferenceDocuments(
                    api, state.linkedDeliveryRequestDocuments + state.linkedCustomerOrderDocuments, lines.first().operationType, docNo, state.currentUserId,
                )
                DocumentSubmitOutcome.Saved(docNo)
            }
        }
    }.getOrElse { e ->
        if (SettingsDiagnostics.isNetworkOrConnectionFailure(e)) DocumentSubmitOutcome.ManagerUnreachable
        else DocumentSubmitOutcome.Failed(e.message ?: e.javaClass.simpleName)
    }
    // Every outcome sets isSaving back to false, the Saved case through afterSaved.
    when (result) {
        is DocumentSubmitOutcome.Saved -> {
            // A resumed queue entry is marked sent before afterSaved, so the pending check that
            // follows sees it as done.
            val store = pendingStore ?: PendingOperationsStore.get(context)
            spec.resumedQueueEntryId?.let { store.markSent(it, result.documentNumber) }
            afterSaved(state, spec, result.documentNumber, hasPendingQueueForState(store, state, miDraft, spec.resumedQueueEntryId))
        }
        is DocumentSubmitOutcome.Failed -> edit { copy(isSaving = false, error = result.message) }
        // The error field is not set here, so the caller can offer to queue the document instead.
        DocumentSubmitOutcome.ManagerUnreachable -> edit { copy(isSaving = false) }
    }
    return result
}

/** „Изпрати по-късно“: документът отива в офлайн опашката и започва нов от същия вид. */
fun OrdersViewModel.queueDocumentForLater(context: Context, spec: DocumentSubmitSpec): PendingQueueEntry? {
    // The rows sent later are built in the same way as for submitDocument.
    val state = _newOrderState.value
    val lines = documentLines(state, spec)
    // An empty document returns null before the queue is touched.
    if (lines.isEmpty()) return null
    val store = pendingStore ?: PendingOperationsStore.get(context)
    // A resumed entry is removed before the new one is added, so the same document is not held
    // twice in the queue.
    spec.resumedQueueEntryId?.let { store.remove(it) }
    val entry = when {
        miDraftEnabled(context, spec) -> store.enqueue(QueueEntryKind.MI_DRAFT, spec.operationType, miDraft = miDraftRequest(state, spec, lines))
        spec.isTransfer -> store.enqueue(
            QueueEntryKind.TRANSFER, OperationType.TRANSFER,
            transferPayload = buildQueuedTransferPayload(state, state.selectedLocation?.id ?: 0, state.transferDestinationLocation?.id ?: 0, lines),
        )
        else -> store.enqueue(QueueEntryKind.OPERATION, spec.operationType, operationPayload = buildQueuedOperationPayload(state, lines))
    }
    // The document is cleared only when the after-send-later setting asks for a new document of
    // the same kind; otherwise it stays on screen.
    if (afterSendLaterForState(state) == AfterOfflineSendLater.NEW_SAME_OPERATION) {
        edit { withLinkedReferenceDocs(copy(selectedRows = emptyList(), note = "", isSaving = false), emptyList(), emptyList()) }
    }
    return entry
}

/**
 * „Неизпратена операция“: първият чакащ запис от този вид се връща в документа (редове, партньор,
 * обекти, бележка, документи-основания); дава id-то му, което записът после отбелязва като
 * изпратено. МИ черновите се изпращат от опашката такива, каквито са.
 */
fun OrdersViewModel.resumeFirstPendingEntry(context: Context, spec: DocumentSubmitSpec): Long? {
    // The entry is chosen by the state's draft style and whether MI drafts are on for this spec.
    val store = pendingStore ?: PendingOperationsStore.get(context)
    val s = _newOrderState.value
    val entry = store.firstPendingForDraftStyle(s.orderDraftStyle, miDraftEnabled(context, spec)) ?: return null
    val max = allowedMaxDiscountPercent(s)
    val op = entry.operationPayload
    val tr = entry.transferPayload
    // Partner and object are looked up by id among those loaded, and the current selection is kept
    // when none match.
    _newOrderState.value = when {
        // An operation entry restores rows, discount and both linked lists, with the discount
        // clamped to the current maximum.
        op != null -> withLinkedReferenceDocs(
            s.copy(
                selectedRows = restoreRowsFromQueuedOperation(s, op, max),
                selectedPartner = s.partners.firstOrNull { it.id == op.partnerId } ?: s.selectedPartner,
                selectedLocation = s.locations.firstOrNull { it.id == op.locationId } ?: s.selectedLocation,
                note = op.note.orEmpty(),
                documentDiscountPercent = OrdersViewModel.clampDocumentDiscountPercent(op.documentDiscountPercent, max),
            ),
            deserializeLinkedReferenceDocs(op.linkedDeliveryRequestDocumentsJson),
            deserializeLinkedReferenceDocs(op.linkedCustomerOrderDocumentsJson),
        )
        // A transfer entry restores only the linked customer orders and sets the destination to
        // null if it is not among the loaded objects.
        tr != null -> withLinkedReferenceDocs(
            s.copy(
                selectedRows = restoreRowsFromTransferLines(s, tr.lines),
                selectedLocation = s.locations.firstOrNull { it.id == tr.sourceLocationId } ?: s.selectedLocation,
                transferDestinationLocation = s.locations.firstOrNull { it.id == tr.destinationLocationId },
                note = tr.note.orEmpty(),
            ),
            emptyList(), deserializeLinkedReferenceDocs(tr.linkedCustomerOrderDocumentsJson),
        )
        else -> return null
    }
    // An entry with neither payload has already returned null, leaving the state unchanged.
    return entry.id
}

/** Има ли чакащ запис от вида на документа (за „Неизпратена операция“). */
fun OrdersViewModel.hasPendingEntryForDocument(context: Context, spec: DocumentSubmitSpec): Boolean =
    hasPendingQueueForState(pendingStore ?: PendingOperationsStore.get(context), _newOrderState.value, miDraftEnabled(context, spec))

/**
 * Предпросмотр на ценовите правила на Manager за редовете на документа: за всеки ред, до който
 * е стигнало правило, крайната му цена и отстъпка. Празен, когато правилата не са разрешени,
 * няма редове или Manager не върне резултат.
 */
suspend fun OrdersViewModel.previewPriceRules(operationType: Int): List<OrderRulePreviewRow> {
    // Reads one snapshot, so the rows zipped below are the same rows that were sent.
    val s = _newOrderState.value
    if (!s.allowPriceRules || s.selectedRows.isEmpty()) return emptyList()
    // One request line per row, in row order, with the row's current price and line discount.
    val lines = s.selectedRows.map {
        PriceRulePreviewRequestDTO(
            s.selectedPartner?.id, s.selectedLocation?.id ?: 0, s.currentUserId, operationType,
            it.item.id, it.quantity, it.priceOut, it.lineDiscountPercent,
        )
    }
    // Exceptions from the call are not caught here and reach the caller.
    val resp = withContext(Dispatchers.IO) { api.previewPriceRuleBatch(PriceRulePreviewBatchRequestDTO(lines)) }
    // An unsuccessful response gives no results.
    val results = resp.body()?.results.takeIf { resp.isSuccessful }.orEmpty()
    // Results are matched to rows by position, so rows beyond the returned results are dropped; a
    // null final quantity falls back to the row's quantity.
    return s.selectedRows.zip(results).filter { (_, r) -> r.appliedRules.isNotEmpty() }.map { (row, r) ->
        OrderRulePreviewRow(row.item.name, r.finalQtty ?: row.quantity, r.initialPrice, r.finalPrice, r.finalDiscount)
    }
}
