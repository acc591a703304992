/*
 * Applies a credit-sale pick from a fiscal QR scan to the new-order state and reports back through
 * onResult on the main dispatcher, with null on success or an error message otherwise. It checks
 * that the sale's partner is in the loaded partner list, applies the source-sale selection, then
 * sets that partner and its document discount, reloads last prices for certain price groups and
 * forces a reload of the delivery catalog.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.OperationType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OrdersViewModel.runStornoFiscalQrResult(pick: StornoCreditSalePickUi, onResult: (String?) -> Unit) {
    try {
        // A null or non-positive id, such as 0, counts as no partner, so every partner step is
        // skipped.
        val saleCid = pick.salePartnerId?.takeIf { it > 0 }
        val partner = saleCid?.let { idp -> _newOrderState.value.partners.find { it.id == idp } }
        if (saleCid != null && partner == null) {
            withContext(Dispatchers.Main) { onResult("\u041a\u043b\u0438\u0435\u043d\u0442\u044a\u0442 \u043d\u0430 \u043f\u0440\u043e\u0434\u0430\u0436\u0431\u0430\u0442\u0430 \u043d\u0435 \u0435 \u0432 \u0441\u043f\u0438\u0441\u044a\u043a\u0430.") }
            return
        }
        // A non-null result is an error message, and it stops processing before the partner is
        // applied.
        val err = applyStornoSourceSaleSelectionInternal(pick)
        if (err != null) {
            withContext(Dispatchers.Main) { onResult(err) }
            return
        }
        if (partner != null) {
            // Read after the selection above, so its changes are kept.
            val cur = _newOrderState.value
            val hasOverride = cur.selectedRows.any { it.userOverriddenPrice }
            val maxPercent = allowedMaxDiscountPercent(cur)
            val baseDisc = OrdersViewModel.partnerDocumentDiscount(partner.discount, maxPercent)
            // Any user-overridden row price forces a zero document discount, so a partner discount
            // of 5 still gives 0.0.
            val disc = if (hasOverride) 0.0 else baseDisc
            _newOrderState.value = cur.copy(selectedPartner = partner, documentDiscountPercent = disc)
            // Only price groups 11 and 12 reload last prices, with different operation types.
            when (partner.priceGroup) {
                11 -> loadLastPrices(partner.id, cur.selectedOperationType)
                12 -> loadLastPrices(partner.id, OperationType.OFFER)
            }
            appContext?.let { ensureSaleDeliveryCatalogLoaded(it, forceReload = true) }
        }
        withContext(Dispatchers.Main) { onResult(null) }
    } catch (e: Exception) {
        // Rethrown so that coroutine cancellation is not shown as an error.
        if (e is CancellationException) throw e
        withContext(Dispatchers.Main) { onResult(e.message ?: "\u0413\u0440\u0435\u0448\u043a\u0430 \u043f\u0440\u0438 \u0437\u0430\u0440\u0435\u0436\u0434\u0430\u043d\u0435 \u043e\u0442 QR.") }
    }
}
