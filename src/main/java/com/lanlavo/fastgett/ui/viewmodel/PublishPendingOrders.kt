/*
 * Pushes a pending-order list into the orders UI state.
 */
package com.lanlavo.fastgett.ui.viewmodel

internal fun OrdersViewModel.publishPendingOrders(pending: List<PendingOrderUi>) {
    _ordersState.value = _ordersState.value.copy(pendingOrders = pending)
}
