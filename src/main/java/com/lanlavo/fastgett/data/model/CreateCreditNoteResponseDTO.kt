package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * Reply to the creation of a credit note.
 */
data class CreateCreditNoteResponseDTO(
    @SerializedName("ok")
    val ok: Boolean = true,
    @SerializedName("credit_note_number")
    val creditNoteNumber: String,
    @SerializedName("related_invoice_number")
    val relatedInvoiceNumber: String = "",

    @SerializedName("related_invoice_date")
    val relatedInvoiceDate: String? = null
)
