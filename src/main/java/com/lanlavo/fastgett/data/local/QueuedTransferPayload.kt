package com.lanlavo.fastgett.data.local

import com.lanlavo.fastgett.data.model.CreateOperationDTO

/**
 * A queued transfer between two locations. The linked customer orders are JSON text, null when
 * none are linked.
 */
data class QueuedTransferPayload(
    val sourceLocationId: Int,
    val destinationLocationId: Int,
    val lines: List<CreateOperationDTO>,
    val note: String?,
    val linkedCustomerOrderDocumentsJson: String? = null,
)
