package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * A production document: raw lines are consumed, product lines produced.
 */
data class CreateProductionBatchRequestDTO(
    @SerializedName("object_id") val objectId: Int = 0,
    @SerializedName("user_id") val userId: Int = 0,
    @SerializedName("operator_id") val operatorId: Int = 0,
    @SerializedName("kind") val kind: String = "simple",
    @SerializedName("recipe_acct") val recipeAcct: Int? = null,
    @SerializedName("note") val note: String? = null,
    @SerializedName("date") val date: String? = null,
    @SerializedName("raw_lines") val rawLines: List<ProductionBatchLineDTO> = emptyList(),
    @SerializedName("product_lines") val productLines: List<ProductionBatchLineDTO> = emptyList(),
)
