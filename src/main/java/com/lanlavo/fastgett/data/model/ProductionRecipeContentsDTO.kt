/*
 * Carries a production recipe's contents: the recipe account, an optional kind, and separate lists
 * of raw-material and product lines.
 */
package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * The account defaults to 0 and both line lists default to empty.
 */
data class ProductionRecipeContentsDTO(
    @SerializedName("recipe_acct") val recipeAcct: Int = 0,
    @SerializedName("kind") val kind: String? = null,
    @SerializedName("raw_lines") val rawLines: List<ProductionRecipeLineDTO> = emptyList(),
    @SerializedName("product_lines") val productLines: List<ProductionRecipeLineDTO> = emptyList()
)
