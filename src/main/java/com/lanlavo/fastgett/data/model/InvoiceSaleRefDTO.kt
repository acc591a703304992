package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * The sale document (and its invoice) a credit note refers to.
 */
data class InvoiceSaleRefDTO(
    @SerializedName("operation_type") val operationType: Int = 0,
    @SerializedName("document_number") val documentNumber: Int = 0,
    @SerializedName("invoice_number") val invoiceNumber: String? = null,
    @SerializedName("invoice_date") val invoiceDate: String? = null,
    @SerializedName("lines") val lines: List<CreateOperationDTO> = emptyList(),
)
