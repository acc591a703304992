/*
 * Builds, sends and queues production documents made from two panes of rows, products and raw
 * materials, held in NewOrderUiState. selectedRows always holds the pane on screen and
 * productionOtherPaneRows the other one, so the productionProductRows and productionRawRows
 * getters resolve each role through productionShowRaw. addProductionRecipe expands a recipe into
 * both panes. productionRequest then fills in product lots and builds the request, which
 * submitProduction sends now or queueProductionForLater stores in the offline queue. Every state
 * change goes through prodEdit, and both success paths reset the screen through
 * afterProductionSaved.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.content.Context
import com.google.gson.JsonParser
import com.lanlavo.fastgett.data.local.PendingOperationsStore
import com.lanlavo.fastgett.data.local.PendingQueueEntry
import com.lanlavo.fastgett.data.local.QueueEntryKind
import com.lanlavo.fastgett.data.model.CreateProductionBatchRequestDTO
import com.lanlavo.fastgett.data.model.OperationType
import com.lanlavo.fastgett.data.model.ProductionBatchLineDTO
import com.lanlavo.fastgett.data.model.ProductionRecipeListItemDTO
import com.lanlavo.fastgett.util.ProductionLotAlgorithm
import com.lanlavo.fastgett.util.ProductionLotAlgorithmPreferences
import com.lanlavo.fastgett.util.ProductionModePreferences
import com.lanlavo.fastgett.util.SettingsDiagnostics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import java.time.LocalDate

/**
 * MutableStateFlow.update may rerun the lambda when another update lands first, so each change
 * passed here must only derive a new state from its receiver.
 */
private fun OrdersViewModel.prodEdit(change: NewOrderUiState.() -> NewOrderUiState) = _newOrderState.update { it.change() }

/** Изделията: левият панел, когато се показват изделията, иначе другият. */
val NewOrderUiState.productionProductRows: List<OrderRow> get() = if (productionShowRaw) productionOtherPaneRows else selectedRows

/** Суровините: левият панел, когато се показват суровините, иначе другият. */
val NewOrderUiState.productionRawRows: List<OrderRow> get() = if (productionShowRaw) selectedRows else productionOtherPaneRows

/**
 * Callers pass rows by role, and this maps them onto the shown or the hidden pane. Both totals are
 * sums of quantity × priceIn, with a null price counted as 0; raw rows 2 × 1.5 and 4 × 0.25 give
 * productionRawTotal 4.0.
 */
private fun NewOrderUiState.withProductionPanes(products: List<OrderRow>, raw: List<OrderRow>): NewOrderUiState = copy(
    selectedRows = if (productionShowRaw) raw else products,
    productionOtherPaneRows = if (productionShowRaw) products else raw,
    productionRawTotal = raw.sumOf { it.quantity * (it.priceIn ?: 0.0) },
    productionProductTotal = products.sumOf { it.quantity * (it.priceIn ?: 0.0) },
)

/** Сменя панела: изделия или суровини. */
fun OrdersViewModel.toggleProductionPane() = prodEdit {
    // The flag and the two lists swap together, which keeps selectedRows equal to the visible
    // pane; the totals are per role and stay valid.
    copy(productionShowRaw = !productionShowRaw, selectedRows = productionOtherPaneRows, productionOtherPaneRows = selectedRows)
}

/** Рецептите от вид [kind] („simple“ или „complex“). */
suspend fun OrdersViewModel.fetchProductionRecipes(kind: String): List<ProductionRecipeListItemDTO> = withContext(Dispatchers.IO) {
    // A non-2xx status throws, while a successful response with a null body yields an empty list.
    val resp = api.getProductionRecipes(kind)
    if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code()}")
    resp.body().orEmpty()
}

/**
 * Добавя рецептата [recipeAcct] за [qty] изделия: суровините по рецептата от партидите в склада
 * (първата с наличност), изделията с цена на суровините на единица, заключена.
 */
suspend fun OrdersViewModel.addProductionRecipe(recipeAcct: Int, kind: String, qty: Double): String? {
    val s = _newOrderState.value
    // Any failure or null result from the cached fetch becomes the missing-recipe message;
    // location id 0 is used when none is selected. A null return from this function means the rows
    // were added.
    val contents = runCatching { fetchProductionRecipeContentsCached(recipeAcct, kind, s.selectedLocation?.id ?: 0) }.getOrNull()
        ?: return "Няма рецепта $recipeAcct."
    // Recipe lines whose goodId is not among the loaded items are dropped without notice, both
    // here and for product lines.
    val itemsById = s.items.associateBy { it.id }
    val raw = contents.rawLines.mapNotNull { line ->
        val item = itemsById[line.goodId] ?: return@mapNotNull null
        // The first lot in storeLotsByItem order with quantity above 1e-9 supplies the price and
        // lot data; without one the row gets lot "NA", lotId 1 and the recipe's priceIn.
        val lot = s.storeLotsByItem[item.id]?.firstOrNull { (it.quantity ?: 0.0) > 1e-9 }
        OrderRow(
            item = item, quantity = line.recipeQtty * qty, priceOut = line.priceOut, priceIn = lot?.price ?: line.priceIn,
            vatRatePercent = (item.vatRatePercent ?: 0.0).coerceIn(0.0, 100.0),
            lot = lot?.lot?.takeIf { it.isNotBlank() } ?: "NA", lotId = lot?.lotId ?: 1,
            lotEndDate = normalizeLotMetaDateForStorage(lot?.endDate), lotProductionDate = normalizeLotMetaDateForStorage(lot?.lotProductionDate),
            lotSerialNo = lot?.serialNumber, storageLocation = lot?.storageLocation,
        )
    }
    // Worked case: raw cost 4.0 and two product lines of recipeQtty 1 at qty 2 give productQty 4,
    // so each product's priceIn is 1.0 and is marked locked.
    val rawCost = raw.sumOf { it.quantity * (it.priceIn ?: 0.0) }
    val productQty = contents.productLines.sumOf { it.recipeQtty * qty }
    val products = contents.productLines.mapNotNull { line ->
        val item = itemsById[line.goodId] ?: return@mapNotNull null
        OrderRow(
            item = item, quantity = line.recipeQtty * qty, priceOut = line.priceOut,
            priceIn = if (productQty > 1e-9 && raw.isNotEmpty()) rawCost / productQty else line.priceIn,
            vatRatePercent = (item.vatRatePercent ?: 0.0).coerceIn(0.0, 100.0),
            productionCostLocked = raw.isNotEmpty(), productionRecipeAcct = recipeAcct,
        )
    }
    // When no product matches an item, nothing is added, not even the raw rows.
    if (products.isEmpty()) return "Няма рецепта $recipeAcct."
    // New rows are appended to what both panes already hold; adding a recipe twice doubles its
    // rows.
    prodEdit { withProductionPanes(productionProductRows + products, productionRawRows + raw) }
    return null
}

/**
 * Партидите на изделията по алгоритъма на Manager (по подразбиране, ако няма), когато
 * автоматичните партиди са включени и изделието няма въведена партида.
 */
private suspend fun OrdersViewModel.productLots(context: Context, products: List<OrderRow>, raw: List<OrderRow>): List<OrderRow> {
    // With automatic lots turned off, the product rows go out as entered.
    if (!ProductionLotAlgorithmPreferences.isAutoLotsEnabled(context)) return products
    // A failed call or an unparsable body falls back to the default configuration.
    val config = runCatching { ProductionLotAlgorithm.parse(api.getProductionLotAlgorithm().body()?.string()) }.getOrNull()
        ?: ProductionLotAlgorithm.defaultConfig()
    // Raw rows are indexed by their position in the raw pane.
    val rawRows = raw.mapIndexed { i, r ->
        ProductionLotAlgorithm.RawLotRow(i, r.lot, r.lotEndDate, r.lotProductionDate, r.lotSerialNo, r.storageLocation, r.lotId)
    }
    return products.map { row ->
        if (row.lot != "NA") return@map row
        val serial = if (ProductionLotAlgorithm.serialEnabled(config)) {
            // A failed serial request passes a null serial to the algorithm.
            runCatching { api.getNextLotSerial(ProductionLotAlgorithm.serialScope(config), row.item.id).body()?.next }.getOrNull()
        } else null
        val lot = ProductionLotAlgorithm.apply(config, row.item, serial, rawRows)
        // lotId 0 makes productionLine send a null lotId, which marks the lot as new.
        row.copy(lot = lot.lot, lotId = 0, lotEndDate = lot.lotEndDate, lotProductionDate = lot.lotProductionDate,
            lotSerialNo = lot.lotSerialNo, storageLocation = lot.storageLocation)
    }
}

/**
 * A lotId is sent only when positive, and a null priceIn is sent as 0.0.
 */
private fun productionLine(r: OrderRow) = ProductionBatchLineDTO(
    goodId = r.item.id, qtty = r.quantity, priceIn = r.priceIn ?: 0.0, priceOut = r.priceOut, lot = r.lot, lotId = r.lotId.takeIf { it > 0 },
    lotEndDate = r.lotEndDate, lotSerialNo = r.lotSerialNo, lotProductionDate = r.lotProductionDate, storageLocation = r.storageLocation,
)

/** Видът производство по режима от опциите: „simple“ (5/6) или „complex“ (разширено, 24/25). */
private fun productionKind(context: Context) = if (ProductionModePreferences.isSimple(context)) "simple" else "complex"

/** Заявката за производство от двата панела, във вида по режима. */
internal suspend fun OrdersViewModel.productionRequest(context: Context): CreateProductionBatchRequestDTO {
    val s = _newOrderState.value
    val products = productLots(context, s.productionProductRows.filter { it.quantity > 1e-9 }, s.productionRawRows)
    // recipeAcct is taken from the first product row that has one; a blank note becomes null, and
    // the date is the device's current day.
    return CreateProductionBatchRequestDTO(
        objectId = s.selectedLocation?.id ?: 0, userId = s.currentUserId, operatorId = s.currentUserId, kind = productionKind(context),
        recipeAcct = products.firstNotNullOfOrNull { it.productionRecipeAcct }, note = s.note.trim().takeIf { it.isNotEmpty() },
        date = LocalDate.now().toString(),
        rawLines = s.productionRawRows.filter { it.quantity > 1e-9 }.map(::productionLine), productLines = products.map(::productionLine),
    )
}

/**
 * docNo is null when the document was only queued.
 */
private fun OrdersViewModel.afterProductionSaved(docNo: Int?) = prodEdit {
    copy(selectedRows = emptyList(), productionOtherPaneRows = emptyList(), productionRawTotal = 0.0, productionProductTotal = 0.0,
        note = "", isSaving = false, success = true, error = null, lastSubmittedDocumentNumber = docNo, successExitMode = SuccessExitMode.STAY_RESET)
}

/** Изпраща производството в Manager; без връзка дава [DocumentSubmitOutcome.ManagerUnreachable]. */
suspend fun OrdersViewModel.submitProduction(context: Context): DocumentSubmitOutcome {
    // This check runs before isSaving is set, so an empty pane leaves the state untouched.
    if (_newOrderState.value.productionProductRows.none { it.quantity > 1e-9 }) return DocumentSubmitOutcome.Failed("Няма изделия.")
    prodEdit { copy(isSaving = true, error = null) }
    // runCatching also covers productionRequest, including its lot and serial calls.
    val result = runCatching {
        withContext(Dispatchers.IO) {
            val resp = api.createProduction(productionRequest(context))
            val text = (if (resp.isSuccessful) resp.body() else resp.errorBody())?.string().orEmpty()
            // A body that is not a JSON object yields Saved with a null number on success, or
            // Failed with the HTTP code on error.
            val json = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
            if (resp.isSuccessful) DocumentSubmitOutcome.Saved(json?.get("document_number")?.takeUnless { it.isJsonNull }?.asInt)
            else DocumentSubmitOutcome.Failed(json?.get("message")?.takeUnless { it.isJsonNull }?.asString ?: "HTTP ${resp.code()}")
        }
    }.getOrElse { e ->
        if (SettingsDiagnostics.isNetworkOrConnectionFailure(e)) DocumentSubmitOutcome.ManagerUnreachable
        else DocumentSubmitOutcome.Failed(e.message ?: e.javaClass.simpleName)
    }
    when (result) {
        is DocumentSubmitOutcome.Saved -> afterProductionSaved(result.documentNumber)
        is DocumentSubmitOutcome.Failed -> prodEdit { copy(isSaving = false, error = result.message) }
        // Rows stay and no error is shown, so the caller can still offer to queue the document.
        DocumentSubmitOutcome.ManagerUnreachable -> prodEdit { copy(isSaving = false) }
    }
    return result
}

/** „Изпрати по-късно“: производството отива в офлайн опашката. */
suspend fun OrdersViewModel.queueProductionForLater(context: Context): PendingQueueEntry? {
    val s = _newOrderState.value
    if (s.productionProductRows.none { it.quantity > 1e-9 }) return null
    // Any failure while building the request returns null and queues nothing.
    val request = runCatching { productionRequest(context) }.getOrNull() ?: return null
    // The operation type follows the kind chosen by the production mode.
    val entry = (pendingStore ?: PendingOperationsStore.get(context)).enqueue(
        QueueEntryKind.PRODUCTION,
        if (request.kind == "simple") OperationType.PRODUCTION_SIMPLE_PRODUCT else OperationType.PRODUCTION_PRODUCT, productionPayload = buildQueuedProductionPayload(s, request),
    )
    // A queued document resets the screen as a saved one would, but without a document number.
    afterProductionSaved(null)
    return entry
}
