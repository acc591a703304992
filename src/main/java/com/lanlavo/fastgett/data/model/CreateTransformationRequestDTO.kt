package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * DTO для создания документа трансформации.
 */
data class CreateTransformationRequestDTO(
    @SerializedName("root_operation_type")
    val rootOperationType: Int,
    @SerializedName("root_document_number")
    val rootDocumentNumber: Int,
    @SerializedName("from_operation_type")
    val fromOperationType: Int,
    @SerializedName("from_document_number")
    val fromDocumentNumber: Int,
    @SerializedName("to_operation_type")
    val toOperationType: Int,
    @SerializedName("to_document_number")
    val toDocumentNumber: Int,
    @SerializedName("user_id")
    val userId: Int
)
