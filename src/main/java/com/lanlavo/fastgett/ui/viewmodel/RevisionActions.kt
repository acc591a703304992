package com.lanlavo.fastgett.ui.viewmodel

import android.content.Context
import com.google.gson.JsonParser
import com.lanlavo.fastgett.data.local.PendingOperationsStore
import com.lanlavo.fastgett.data.model.CreateRevisionBatchRequestDTO
import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.data.model.MicroinvestDraftLineDTO
import com.lanlavo.fastgett.data.model.RevisionBatchLineDTO
import com.lanlavo.fastgett.data.model.StoreDTO
import com.lanlavo.fastgett.util.OperationDraftPreferences
import com.lanlavo.fastgett.util.SettingsDiagnostics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import java.time.LocalDate

private fun OrdersViewModel.revEdit(change: NewOrderUiState.() -> NewOrderUiState) = _newOrderState.update { it.change() }

private fun OrdersViewModel.revisionRow(item: ItemDTO, lot: StoreDTO?, state: NewOrderUiState, counted: Double, explicit: Boolean) = OrderRow(
    item = item, quantity = counted, priceOut = salePriceFor(item, state), priceIn = lot?.price ?: item.priceIn,
    vatRatePercent = (item.vatRatePercent ?: 0.0).coerceIn(0.0, 100.0),
    lot = lot?.lot?.takeIf { it.isNotBlank() } ?: "NA", lotId = lot?.lotId ?: 1,
    lotEndDate = normalizeLotMetaDateForStorage(lot?.endDate), lotProductionDate = normalizeLotMetaDateForStorage(lot?.lotProductionDate),
    lotSerialNo = lot?.serialNumber, storageLocation = lot?.storageLocation,
    revisionSystemQty = lot?.quantity ?: state.storeItems[item.id] ?: 0.0, revisionCountedExplicit = explicit,
)

/**
 * Ревизия „Зареждане от група“: стоките на групата [groupId] и подгрупите ѝ (null: всички стоки),
 * всяка партида в склада един ред с наличността като системно количество и нищо преброено;
 * [onlyAvailable] взима само партидите с наличност. Редовете, които вече са в ревизията, остават.
 */
fun OrdersViewModel.loadRevisionGroup(groupId: Int?, onlyAvailable: Boolean) = revEdit {
    val code = itemGroups.firstOrNull { it.id == groupId }?.code?.trim()
    val groupIds = if (groupId == null) null else itemGroups.filter { g -> g.id == groupId || (!code.isNullOrEmpty() && g.code.trim().startsWith(code)) }.map { it.id }.toSet()
    val have = selectedRows.map { it.item.id to it.lotId }.toSet()
    val added = items.filter { !it.deleted && (groupIds == null || it.groupId in groupIds) }.flatMap { item ->
        val lots = storeLotsByItem[item.id].orEmpty().filter { !onlyAvailable || (it.quantity ?: 0.0) > 1e-9 }
        when {
            lots.isNotEmpty() -> lots.map { revisionRow(item, it, this, 0.0, false) }
            onlyAvailable && (storeItems[item.id] ?: 0.0) <= 1e-9 -> emptyList()
            else -> listOf(revisionRow(item, null, this, 0.0, false))
        }
    }.filter { (it.item.id to it.lotId) !in have }
    copy(selectedRows = selectedRows + added, revisionGoodsLoadedFromStock = revisionGoodsLoadedFromStock + added.map { it.item.id })
}

/**
 * Преброено количество от сканиране, избора на стоки или броенето на тегло: прибавя се към реда на
 * стоката и партидата ([lot], иначе първия ред на стоката); стока извън списъка идва като нов ред,
 * отбелязан като допълнителен.
 */
fun OrdersViewModel.addRevisionCount(item: ItemDTO, qty: Double, lot: StoreDTO? = null) = revEdit {
    val idx = selectedRows.indexOfFirst { it.item.id == item.id && (lot == null || it.lotId == (lot.lotId ?: 1)) }
    if (idx >= 0) {
        copy(selectedRows = selectedRows.mapIndexed { i, r -> if (i == idx) r.copy(quantity = r.quantity + qty, revisionCountedExplicit = true) else r })
    } else {
        val stockLot = lot ?: storeLotsByItem[item.id]?.firstOrNull()
        copy(selectedRows = selectedRows + revisionRow(item, stockLot, this, qty, true).copy(revisionExtraHighlight = item.id !in revisionGoodsLoadedFromStock))
    }
}

/** Преброено количество на реда [index], въведено наново. */
fun OrdersViewModel.setRevisionCountedQty(index: Int, qty: Double) = revEdit {
    copy(selectedRows = selectedRows.mapIndexed { i, r -> if (i == index) r.copy(quantity = qty.coerceAtLeast(0.0), revisionCountedExplicit = true) else r })
}

/** Редовете, заредени от склада и още непреброени (въпросът „Непреброени стоки“). */
fun NewOrderUiState.uncountedRevisionRows(): List<OrderRow> = selectedRows.filter { !it.revisionCountedExplicit }

/** „Изтрий ревизирани“: маха редовете, чието преброено количество е равно на системното. */
fun OrdersViewModel.clearRevisedRows() = revEdit {
    copy(selectedRows = selectedRows.filterNot { r -> r.revisionCountedExplicit && kotlin.math.abs(r.quantity - (r.revisionSystemQty ?: 0.0)) < 1e-9 })
}

/** „Групирай по артикул и партида“: сумира преброеното на редовете с една стока и партида. */
fun OrdersViewModel.summarizeRows() = revEdit {
    copy(selectedRows = selectedRows.groupBy { Triple(it.item.id, it.lotId, it.lot) }.values.map { rows ->
        rows.first().copy(quantity = rows.sumOf { it.quantity }, revisionCountedExplicit = rows.any { it.revisionCountedExplicit })
    })
}

/** Редовете на ревизията за Manager; [uncountedAsZero]: непреброените отиват с 0, иначе остават вън. */
internal fun revisionLines(state: NewOrderUiState, uncountedAsZero: Boolean): List<RevisionBatchLineDTO> =
    state.selectedRows.filter { it.revisionCountedExplicit || uncountedAsZero }.map { r ->
        RevisionBatchLineDTO(
            goodId = r.item.id, qtty = if (r.revisionCountedExplicit) r.quantity else 0.0, systemQtty = r.revisionSystemQty,
            priceIn = r.priceIn, priceOut = r.priceOut, lot = r.lot, lotId = r.lotId.takeIf { it > 0 },
            lotEndDate = r.lotEndDate, lotSerialNo = r.lotSerialNo, lotProductionDate = r.lotProductionDate, storageLocation = r.storageLocation,
        )
    }

/**
 * Изпраща ревизията в Manager (като МИ чернова, ако настройките я искат). Приета, черновата се изтрива и екранът се връща в началото; без
 * връзка дава [DocumentSubmitOutcome.ManagerUnreachable] и ревизията остава.
 */
suspend fun OrdersViewModel.submitRevision(context: Context, uncountedAsZero: Boolean): DocumentSubmitOutcome {
    val state = _newOrderState.value
    val lines = revisionLines(state, uncountedAsZero)
    if (lines.isEmpty()) return DocumentSubmitOutcome.Failed("Няма преброени стоки.")
    revEdit { copy(isSaving = true, error = null) }
    val request = CreateRevisionBatchRequestDTO(
        objectId = state.selectedLocation?.id ?: 0, operatorId = state.currentUserId, userId = state.currentUserId,
        note = state.note.trim().takeIf { it.isNotEmpty() }, date = LocalDate.now().toString(), lines = lines,
    )
    val result = runCatching {
        withContext(Dispatchers.IO) {
            val resp = if (OperationDraftPreferences.isMiDraftEnabled(context, OperationDraftPreferences.Op.Revision)) {
                api.createMicroinvestDraft(buildMicroinvestDraftRequest(state, OperationDraftPreferences.Op.Revision, request.objectId,
                    lines.map { MicroinvestDraftLineDTO(it.goodId, it.qtty, it.priceIn ?: 0.0, 0.0, it.lot, null) }))
            } else api.createRevision(request)
            val text = (if (resp.isSuccessful) resp.body() else resp.errorBody())?.string().orEmpty()
            val json = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
            if (resp.isSuccessful) DocumentSubmitOutcome.Saved(json?.get("document_number")?.takeUnless { it.isJsonNull }?.asInt)
            else DocumentSubmitOutcome.Failed(json?.get("message")?.takeUnless { it.isJsonNull }?.asString ?: "HTTP ${resp.code()}")
        }
    }.getOrElse { e ->
        if (SettingsDiagnostics.isNetworkOrConnectionFailure(e)) DocumentSubmitOutcome.ManagerUnreachable
        else DocumentSubmitOutcome.Failed(e.message ?: e.javaClass.simpleName)
    }
    when (result) {
        is DocumentSubmitOutcome.Saved -> {
            clearPendingRevision(pendingStore ?: PendingOperationsStore.get(context))
            revEdit {
                copy(selectedRows = emptyList(), note = "", isSaving = false, success = true, lastSubmittedDocumentNumber = result.documentNumber,
                    successExitMode = SuccessExitMode.POP_HOME, revisionGoodsLoadedFromStock = emptySet(), revisionDraftRestoredLocationId = null)
            }
        }
        is DocumentSubmitOutcome.Failed -> revEdit { copy(isSaving = false, error = result.message) }
        DocumentSubmitOutcome.ManagerUnreachable -> revEdit { copy(isSaving = false) }
    }
    return result
}

/** Пази неизпратената ревизия като чернова (без редове: изтрива я). */
fun OrdersViewModel.saveRevisionDraft(context: Context) {
    val store = pendingStore ?: PendingOperationsStore.get(context)
    val state = _newOrderState.value
    if (state.selectedRows.isEmpty()) clearPendingRevision(store) else savePendingRevision(store, revisionDraftJsonFromState(state))
}

/** Обектът на запазената чернова на ревизия, ако има такава. */
fun OrdersViewModel.pendingRevisionLocationId(context: Context): Int? {
    val store = pendingStore ?: PendingOperationsStore.get(context)
    if (!hasPendingRevision(store)) return null
    return pendingRevisionDraft(store.pendingRevisionJson())?.locationId
}

/** Възстановява черновата на ревизия (и обекта ѝ, дори друг); false, ако няма такава. */
fun OrdersViewModel.restorePendingRevision(context: Context): Boolean {
    val raw = (pendingStore ?: PendingOperationsStore.get(context)).pendingRevisionJson() ?: return false
    val s = _newOrderState.value
    val restored = applyRevisionPendingToState(s, raw, allowedMaxDiscountPercent(s)) ?: return false
    val location = restored.selectedLocation ?: s.selectedLocation
    revEdit { restored.copy(selectedLocation = location) }
    location?.let { loadStoreForObject(context, it.id) }
    return true
}

/** Отказ от черновата: изтрива се. */
fun OrdersViewModel.discardPendingRevision(context: Context) = clearPendingRevision(pendingStore ?: PendingOperationsStore.get(context))

/**
 * Редовете, добавени в ревизията от избора на стоки, са преброени, системното им количество идва
 * от склада; зареден ред, на който е въведено количество, също е преброен.
 */
fun OrdersViewModel.adoptPickedRevisionRows() = revEdit {
    if (selectedRows.none { it.revisionSystemQty == null || !it.revisionCountedExplicit && it.quantity > 1e-9 }) this
    else copy(selectedRows = selectedRows.map { r ->
        if (r.revisionSystemQty != null) r.copy(revisionCountedExplicit = r.revisionCountedExplicit || r.quantity > 1e-9)
        else r.copy(revisionCountedExplicit = true, revisionExtraHighlight = r.item.id !in revisionGoodsLoadedFromStock,
            revisionSystemQty = storeLotsByItem[r.item.id]?.firstOrNull { it.lotId == r.lotId }?.quantity ?: storeItems[r.item.id] ?: 0.0)
    })
}
