package com.lanlavo.fastgett.ui.viewmodel

// Any failure or missing body falls back to denying partner creation.
internal suspend fun OrdersViewModel.fetchCanCreatePartner(): Boolean {
    // runCatching catches every Throwable, including coroutine cancellation, which then yields
    // false.
    return runCatching {
        api.getCanCreatePartner(_newOrderState.value.currentUserId).body()?.canCreatePartner
    }.getOrNull() ?: false
}
