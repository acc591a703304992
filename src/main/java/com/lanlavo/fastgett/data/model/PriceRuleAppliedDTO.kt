package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * A price rule applied by a preview; sorted by priority.
 */
data class PriceRuleAppliedDTO(
    @SerializedName(value = "ruleId", alternate = ["rule_id"]) val ruleId: Int? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("priority") val priority: Int = 0,
    @SerializedName("message") val message: String? = null,
)
