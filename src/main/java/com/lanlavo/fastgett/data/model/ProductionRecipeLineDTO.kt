/*
 * One production recipe ingredient line mapped by Gson: the good's identity and unit, its recipe
 * quantity, in and out prices, and stock.
 */
package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so JSON keys that are absent give zero or null.
 */
data class ProductionRecipeLineDTO(
    @SerializedName("good_id") val goodId: Int = 0,
    @SerializedName("code") val code: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("measure") val measure: String? = null,
    @SerializedName("recipe_qtty") val recipeQtty: Double = 0.0,
    @SerializedName("price_in") val priceIn: Double = 0.0,
    @SerializedName("price_out") val priceOut: Double = 0.0,
    @SerializedName("stock") val stock: Double = 0.0,
)
