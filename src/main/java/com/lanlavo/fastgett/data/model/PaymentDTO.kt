package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * A payment or debt row of a document; mode -1 is debt, 1 is paid.
 */
data class PaymentDTO(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("operation_type") val operationType: Int = 0,
    @SerializedName("document_number") val documentNumber: Int = 0,
    @SerializedName("partner_id") val partnerId: Int? = null,
    @SerializedName("object_id") val objectId: Int? = null,
    @SerializedName("amount") val amount: Double = 0.0,
    @SerializedName("mode") val mode: Int = 0,
    @SerializedName("date") val date: String? = null,
    @SerializedName("end_date") val endDate: String? = null,
    @SerializedName("payment_type_id") val paymentTypeId: Int? = null,
)
