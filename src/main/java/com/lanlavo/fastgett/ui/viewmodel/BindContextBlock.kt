/*
 * Binds the pending-operations store to an OrdersViewModel on the main thread, then republishes
 * the pending entries, mapped to PendingOrderUi, on every queue emission.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.content.Context
import com.lanlavo.fastgett.data.local.PendingOperationsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext

internal suspend fun bindContextBlock(
    ctx: Context?,
    model: OrdersViewModel,
) {
    // A null ctx throws NullPointerException here, before any binding happens.
    val store = PendingOperationsStore.get(ctx!!)
    withContext(Dispatchers.Main) {
        model.bindPendingStore(store)
    }

    // collectLatest cancels unfinished mapping when a new emission arrives, and this function
    // suspends until the queue flow ends.
    store.observeQueue().collectLatest {
        // The emitted value is unused; the current entries are re-read from the store.
        val mapped = store.pendingEntries().map { e ->
            PendingOrderUi(
                id = e.id,
                localNumber = e.localNumber,
                createdAtEpochMs = e.createdAtEpochMs,
                serverDocumentNumber = e.serverDocumentNumber,
                status = e.status,
                retryCount = e.retryCount,
                lastError = e.lastError,
                // Operation rows first, then transfer lines, otherwise nothing.
                rows = e.operationPayload?.rows ?: e.transferPayload?.lines ?: emptyList(),
            )
        }
        withContext(Dispatchers.Main) {
            model.publishPendingOrders(mapped)
        }
    }
}
