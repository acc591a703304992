package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * The shop's registration data, printed on receipts and labels. Stored as JSON in
 * registration_json.
 */
data class RegistrationDTO(
    @SerializedName("company") val company: String? = null,
    @SerializedName("bulstat") val bulstat: String? = null,
    @SerializedName("tax_no") val taxNo: String? = null,
    @SerializedName("city") val city: String? = null,
    @SerializedName("address") val address: String? = null,
    @SerializedName("mol") val mol: String? = null,
    @SerializedName("phone") val phone: String? = null,
)
