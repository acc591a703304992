package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * Meta data of a sale document.
 */
data class SaleDocumentMetaDTO(
    @SerializedName("operation_type") val operationType: Int = 0,
    @SerializedName("document_number") val documentNumber: Int = 0,
    @SerializedName("date") val date: String? = null,
    @SerializedName("user_real_time") val userRealTime: String? = null,
    @SerializedName("partner_id") val partnerId: Int? = null,
    @SerializedName("total") val total: Double? = null,
    @SerializedName("has_invoice") val hasInvoice: Boolean = false,
    @SerializedName("invoice_number") val invoiceNumber: String? = null,
    @SerializedName("has_fiscal_bon") val hasFiscalBon: Boolean = false,
    @SerializedName("payment_type_name") val paymentTypeName: String? = null,
)
