/*
 * Maps a price-rule preview reply from JSON, giving the starting price and discount, the price and
 * discount after the rules ran, and the rules that were applied. Each field reads either its
 * camelCase key or its snake_case key through Gson alternate names.
 */
package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * The four price and discount values are required non-null doubles. The quantity, note and stop
 * message are nullable, and the messages and applied-rule lists default to empty.
 */
data class PriceRulePreviewResponseDTO(
    @SerializedName(value = "initialPrice", alternate = ["initial_price"])
    val initialPrice: Double,
    @SerializedName(value = "initialDiscount", alternate = ["initial_discount"])
    val initialDiscount: Double,
    @SerializedName(value = "finalPrice", alternate = ["final_price"])
    val finalPrice: Double,
    @SerializedName(value = "finalDiscount", alternate = ["final_discount"])
    val finalDiscount: Double,
    @SerializedName(value = "finalQtty", alternate = ["final_qtty"])
    val finalQtty: Double? = null,
    @SerializedName(value = "finalNote", alternate = ["final_note"])
    val finalNote: String? = null,
    @SerializedName(value = "stopMessage", alternate = ["stop_message"])
    val stopMessage: String? = null,
    @SerializedName("messages")
    val messages: List<String> = emptyList(),
    @SerializedName(value = "appliedRules", alternate = ["applied_rules"])
    val appliedRules: List<PriceRuleAppliedDTO> = emptyList()
)
