/*
 * Binds the fields of a revision batch request to snake_case JSON keys for Gson.
 */
package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * Callers must give the three ids and the lines; note and date default to null, and auto
 * settlement defaults to false.
 */
data class CreateRevisionBatchRequestDTO(
    @SerializedName("object_id")
    val objectId: Int,
    
    @SerializedName("operator_id")
    val operatorId: Int,
    
    @SerializedName("user_id")
    val userId: Int,
    
    @SerializedName("note")
    val note: String? = null,

    // Дата документа
    @SerializedName("date")
    val date: String? = null,

    @SerializedName("lines")
    val lines: List<RevisionBatchLineDTO>,
    
    @SerializedName("auto_settlement_cash")
    val autoSettlementCash: Boolean = false
)
