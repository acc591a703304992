package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/** 
 * Request for a favorite item
 */
data class FavoriteItemRequestDTO(
    @SerializedName("partner_id")
    val partnerId: Int,
    @SerializedName("good_id")
    val itemId: Int,
    @SerializedName("object_id")
    val locationId: Int,
    @SerializedName("user_id")
    val userId: Int,
    @SerializedName("operator_id")
    val operatorId: Int
)
