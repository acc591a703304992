package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.StoreDTO
import kotlinx.coroutines.flow.update

/**
 * Етикети „От доставка“ / „От продажба“: стоките на документа [doc] с количествата и партидите
 * му, с продажната цена за обекта; стоки извън каталога остават вън.
 */
fun OrdersViewModel.loadLabelsFromDocument(doc: DeliveryRequestDocUi) = _newOrderState.update { s ->
    val itemsById = s.items.associateBy { it.id }
    val rows = doc.lines.mapNotNull { line ->
        val item = itemsById[line.itemId ?: return@mapNotNull null] ?: return@mapNotNull null
        OrderRow(
            item = item, quantity = line.quantity ?: 0.0, priceOut = salePriceFor(item, s), priceIn = line.priceIn ?: item.priceIn,
            vatRatePercent = (item.vatRatePercent ?: 0.0).coerceIn(0.0, 100.0),
            lot = line.lot?.takeIf { it.isNotBlank() } ?: "NA", lotId = line.lotId ?: 1,
            lotEndDate = normalizeLotMetaDateForStorage(line.endDate), lotProductionDate = normalizeLotMetaDateForStorage(line.lotProductionDate),
            lotSerialNo = line.serialNumber, storageLocation = line.storageLocation,
        )
    }
    s.copy(selectedRows = s.selectedRows + rows)
}

/** Единично преетикетиране: редът за етикета на стоката [itemId] с партидата [lot] и количеството [qty]. */
fun OrdersViewModel.singleRelabelRow(itemId: Int, lot: StoreDTO?, qty: Double): OrderRow? {
    val s = _newOrderState.value
    val item = s.items.firstOrNull { it.id == itemId } ?: return null
    return OrderRow(
        item = item, quantity = qty, priceOut = salePriceFor(item, s), priceIn = lot?.price ?: item.priceIn,
        vatRatePercent = (item.vatRatePercent ?: 0.0).coerceIn(0.0, 100.0),
        lot = lot?.lot?.takeIf { it.isNotBlank() } ?: "NA", lotId = lot?.lotId ?: 1,
        lotEndDate = normalizeLotMetaDateForStorage(lot?.endDate), lotProductionDate = normalizeLotMetaDateForStorage(lot?.lotProductionDate),
        lotSerialNo = lot?.serialNumber, storageLocation = lot?.storageLocation,
    )
}
