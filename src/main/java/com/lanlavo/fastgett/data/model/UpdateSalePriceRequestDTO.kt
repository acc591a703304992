package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * Sets price_outN of a good, N = priceGroup.
 */
data class UpdateSalePriceRequestDTO(
    @SerializedName("good_id") val goodId: Int = 0,
    @SerializedName("price_group") val priceGroup: Int = 1,
    @SerializedName("price") val price: Double = 0.0,
    @SerializedName("object_id") val objectId: Int = 0,
    @SerializedName("user_id") val userId: Int = 0,
)
