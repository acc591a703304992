package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * The last price of a good for a partner.
 */
data class LastPriceRowDTO(
    @SerializedName("good_id") val goodId: Int = 0,
    @SerializedName("price") val price: Double = 0.0,
    @SerializedName("date") val date: String? = null,
)
