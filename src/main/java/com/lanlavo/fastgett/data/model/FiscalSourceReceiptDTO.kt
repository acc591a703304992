package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * The fiscal receipt of a sale document; operation type 0 is read as 2. receiptId and receiptDate
 * match the receipt's QR code.
 */
data class FiscalSourceReceiptDTO(
    @SerializedName("operation_type") val operationType: Int = 0,
    @SerializedName("document_number") val documentNumber: Int = 0,
    @SerializedName("receipt_id") val receiptId: Long? = null,
    @SerializedName("receipt_date") val receiptDate: String? = null,
    @SerializedName("ecr_id") val ecrId: String? = null,
    @SerializedName("unp") val unp: String? = null,
    @SerializedName("total") val total: Double? = null,
    @SerializedName("receipt_type") val receiptType: Int? = null,
)
