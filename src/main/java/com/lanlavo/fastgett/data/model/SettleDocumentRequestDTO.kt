package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * One document and the amount settled on it.
 */
data class SettleDocumentRequestDTO(
    @SerializedName("operation_type") val operationType: Int = 0,
    @SerializedName("document_number") val documentNumber: Int = 0,
    @SerializedName("amount") val amount: Double = 0.0,
)
