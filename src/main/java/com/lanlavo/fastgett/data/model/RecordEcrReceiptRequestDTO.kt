package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/** Регистрация чека УНП. */
data class RecordEcrReceiptRequestDTO(
    @SerializedName("operation_type") val operationType: Int,
    @SerializedName("document_number") val documentNumber: Int,
    @SerializedName("user_id") val userId: Int,
    @SerializedName("object_id") val objectId: Int,
    @SerializedName("ecr_id") val ecrId: String,
    @SerializedName("unp_counter") val unpCounter: Long,
    @SerializedName("unp_description") val unpDescription: String,
    @SerializedName("receipt_id") val receiptId: Long,
    @SerializedName("receipt_date") val receiptDate: String? = null,
    @SerializedName("total") val total: Double,
    @SerializedName("receipt_type") val receiptType: Int = 1
)
