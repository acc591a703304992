/*
 * Holds one locally queued entry: its ids, kind, operation type, creation time, status, retry
 * count and last error, plus one optional payload slot for each kind.
 */
package com.lanlavo.fastgett.data.local

import com.lanlavo.fastgett.data.model.MicroinvestDraftRequestDTO

/**
 * Nothing here ties the non-null payload to kind, so any number of slots may be set.
 */
data class PendingQueueEntry(
    val id: Long,
    val localNumber: Int,
    val kind: QueueEntryKind,
    val operationType: Int,
    val createdAtEpochMs: Long,
    val status: String,
    val retryCount: Int = 0,
    val lastError: String? = null,
    val serverDocumentNumber: Int? = null,
    val operationPayload: QueuedOperationPayload? = null,
    val transferPayload: QueuedTransferPayload? = null,
    val miDraft: MicroinvestDraftRequestDTO? = null,
    val productionPayload: QueuedProductionPayload? = null,
)
