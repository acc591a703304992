/*
 * Request body linking an operation type and document number to a source document id.
 */
package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

data class MarkSrcDocRequestDTO(
    @SerializedName("operation_type") val operationType: Int,
    @SerializedName("document_number") val documentNumber: Int,
    @SerializedName("src_doc_id") val srcDocId: Int
)
