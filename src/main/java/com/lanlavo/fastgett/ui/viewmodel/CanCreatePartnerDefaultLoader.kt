package com.lanlavo.fastgett.ui.viewmodel

internal class CanCreatePartnerDefaultLoader(
    private val model: OrdersViewModel
) {
    // Falls back to true when the request fails or the body is missing.
    suspend fun load(): Boolean {
        return try {
            val userId = model._newOrderState.value.currentUserId
            model.api.getCanCreatePartner(userId).body()?.canCreatePartner ?: true
        } catch (_: Throwable) {
            true
        }
    }
}
