package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * One line to run through the price rules.
 */
data class PriceRulePreviewRequestDTO(
    @SerializedName("partner_id") val partnerId: Int? = null,
    @SerializedName("object_id") val objectId: Int = 0,
    @SerializedName("user_id") val userId: Int = 0,
    @SerializedName("operation_type") val operationType: Int = OperationType.SALE,
    @SerializedName("good_id") val goodId: Int = 0,
    @SerializedName("qtty") val qtty: Double = 0.0,
    @SerializedName("price") val price: Double = 0.0,
    @SerializedName("discount") val discount: Double = 0.0,
    @SerializedName("note") val note: String? = null,
)
