/*
 * Gives OrdersViewModel the pending-operations store it will use.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.local.PendingOperationsStore

/**
 * Replaces any store bound before, with no check or cleanup.
 */
internal fun OrdersViewModel.bindPendingStore(store: PendingOperationsStore) {
    pendingStore = store
}
