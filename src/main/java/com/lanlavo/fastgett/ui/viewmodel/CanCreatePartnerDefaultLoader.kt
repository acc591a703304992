package com.lanlavo.fastgett.ui.viewmodel

import java.util.concurrent.CancellationException

internal class CanCreatePartnerDefaultLoader(
    private val model: OrdersViewModel
) {
    // Falls back to true when the request fails or the body is missing; a cancelled load stays
    // cancelled.
    suspend fun load(): Boolean {
        return try {
            val userId = model._newOrderState.value.currentUserId
            model.api.getCanCreatePartner(userId).body()?.canCreatePartner ?: true
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            true
        }
    }
}
