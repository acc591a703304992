package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * The partner data found by a lookup.
 */
data class PartnerLookupInfoDTO(
    @SerializedName("partner_id") val partnerId: Int? = null,
    @SerializedName("company") val company: String? = null,
    @SerializedName("bulstat") val bulstat: String? = null,
    @SerializedName("vat_id") val vatId: String? = null,
    @SerializedName("city") val city: String? = null,
    @SerializedName("address") val address: String? = null,
    @SerializedName("mol") val mol: String? = null,
)
