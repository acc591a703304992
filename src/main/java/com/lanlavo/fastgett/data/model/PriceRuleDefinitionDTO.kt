package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * An active price rule; definition is its JSON.
 */
data class PriceRuleDefinitionDTO(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String? = null,
    @SerializedName("priority") val priority: Int = 0,
    @SerializedName("enabled") val enabled: Boolean = true,
    @SerializedName("definition") val definition: String? = null,
)
