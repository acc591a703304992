/*
 * One recipe list row mapped by Gson: recipeAcct, optional good fields, the recipe name and
 * sampleGoodId.
 */
package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * Absent keys leave goodId and sampleGoodId null, but recipeAcct falls back to 0.
 */
data class ProductionRecipeListItemDTO(
    @SerializedName("recipe_acct") val recipeAcct: Int = 0,
    @SerializedName("good_id") val goodId: Int? = null,
    @SerializedName("code") val code: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("measure") val measure: String? = null,
    @SerializedName("recipe_name") val recipeName: String? = null,
    @SerializedName("sample_good_id") val sampleGoodId: Int? = null
)
