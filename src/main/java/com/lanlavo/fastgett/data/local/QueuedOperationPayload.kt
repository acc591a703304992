/*
 * Holds a queued operation's rows, partner, location, note, discount, draft style and selected
 * type, with linked documents kept as raw JSON strings.
 */
package com.lanlavo.fastgett.data.local

import com.lanlavo.fastgett.data.model.CreateOperationDTO

data class QueuedOperationPayload(
    val rows: List<CreateOperationDTO>,
    val partnerId: Int?,
    val locationId: Int,
    val note: String?,
    val documentDiscountPercent: Double = 0.0,
    val orderDraftStyle: String,
    val selectedOperationType: Int,
    val linkedDeliveryRequestDocumentsJson: String? = null,
    val linkedCustomerOrderDocumentsJson: String? = null,
)
