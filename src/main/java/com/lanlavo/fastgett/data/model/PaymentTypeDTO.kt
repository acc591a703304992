package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * A payment type; paymentMethod is the fiscal payment kind (1 = cash).
 */
data class PaymentTypeDTO(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("payment_method") val paymentMethod: Int = 1,
)
