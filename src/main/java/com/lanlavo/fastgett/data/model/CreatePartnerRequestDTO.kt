package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * Creates a partner from entered data.
 */
data class CreatePartnerRequestDTO(
    @SerializedName("company") val company: String = "",
    @SerializedName("bulstat") val bulstat: String? = null,
    @SerializedName("vat_id") val vatId: String? = null,
    @SerializedName("city") val city: String? = null,
    @SerializedName("address") val address: String? = null,
    @SerializedName("mol") val mol: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("group_id") val groupId: Int? = null,
    @SerializedName("user_id") val userId: Int = 0,
    @SerializedName("object_id") val objectId: Int = 0,
)
