package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * Request to create a credit note.
 */
data class CreateCreditNoteRequestDTO(
    // Header of the operation
    @SerializedName("partner_id")
    val partnerId: Int,
    
    @SerializedName("object_id")
    val objectId: Int,
    
    @SerializedName("user_id")
    val userId: Int,
    
    @SerializedName("operator_id")
    val operatorId: Int,
    
    @SerializedName("payment_type")
    val paymentType: Int = 1,
    
    @SerializedName("use_settlement_payment_type")
    val useSettlementPaymentType: Boolean = false,
    
    @SerializedName("recipient")
    val recipient: String = "",
    
    // The credit note itself (nested payload)
    @SerializedName("credit_note")
    val creditNote: InvoiceSaleRefDTO,
    
    @SerializedName("related_invoice_number")
    val relatedInvoiceNumber: String,
    
    @SerializedName("source_sale_document_number")
    val sourceSaleDocumentNumber: Int = 0,

    @SerializedName("related_invoice_date")
    val relatedInvoiceDate: String? = null,

    @SerializedName("credit_note_date")
    val creditNoteDate: String? = null,

    @SerializedName("requested_credit_note_number")
    val requestedCreditNoteNumber: String? = null,

    @SerializedName("allow_credit_note_number_gap")
    val allowCreditNoteNumberGap: Boolean = false
)
