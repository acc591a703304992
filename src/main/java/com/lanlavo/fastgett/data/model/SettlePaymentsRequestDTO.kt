package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * Settles amount over the listed documents of a partner; settlementDate is yyyy-MM-dd.
 */
data class SettlePaymentsRequestDTO(
    @SerializedName("partner_id") val partnerId: Int = 0,
    @SerializedName("object_id") val objectId: Int = 0,
    @SerializedName("user_id") val userId: Int = 0,
    @SerializedName("amount") val amount: Double = 0.0,
    @SerializedName("payment_type_id") val paymentTypeId: Int = 0,
    @SerializedName("settlement_documents") val settlementDocuments: List<SettleDocumentRequestDTO> = emptyList(),
    @SerializedName("settlement_date") val settlementDate: String? = null,
)
