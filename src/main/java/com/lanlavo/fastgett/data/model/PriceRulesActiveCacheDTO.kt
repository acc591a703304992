/*
 * Holds cached active price-rule definitions, with an optional fetch time string and error text.
 */
package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

data class PriceRulesActiveCacheDTO(
    @SerializedName("rules") val rules: List<PriceRuleDefinitionDTO> = emptyList(),
    @SerializedName(value = "fetched_at", alternate = ["fetchedAt"]) val fetchedAt: String? = null,
    @SerializedName("error") val error: String? = null
)
