package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * A partner (customer or supplier). priceGroup 11 means last sale prices, 12 last offer prices.
 */
data class PartnerDTO(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("code") val code: String? = null,
    @SerializedName("company") val company: String = "",
    @SerializedName("city") val city: String? = null,
    @SerializedName("vat_id") val vatId: String? = null,
    @SerializedName("bulstat") val bulstat: String? = null,
    @SerializedName("address") val address: String? = null,
    @SerializedName("mol") val mol: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("discount") val discount: Double? = null,
    @SerializedName("price_group") val priceGroup: Int? = null,
    @SerializedName("group_id") val groupId: Int? = null,
    @SerializedName("deleted") val deleted: Boolean = false,
)
