package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * Creates a partner from its bulstat.
 */
data class CreatePartnerFromBulstatRequestDTO(
    @SerializedName("bulstat") val bulstat: String = "",
    @SerializedName("user_id") val userId: Int = 0,
    @SerializedName("object_id") val objectId: Int = 0,
)
